/*
 * Renders a child-facing English chat screen with an AI companion. All displayed state comes from
 * `AiChatViewModel.uiState`, and every user action goes back to the view model: draft edits, send,
 * retry, dismissing an error and clearing history. The layout stacks a top bar, an optional error
 * card, a scrolling message list with a typing row, and an input area. Only the clear-history
 * confirmation flag lives in local Compose state. A keyed effect keeps the list scrolled to the
 * newest message, and `ChatBubble` draws each message.
 */
package com.brivafen.child.ui.english

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.common.ui.component.SnSmallSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.component.SnTopBarAction
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * 儿童端 AI 英语聊天页（小跟班 Chat）。
 */
@Composable
fun AiChatScreen(onBack: () -> Unit, viewModel: AiChatViewModel = viewModel()) {
    // Everything below reads from this one `uiState` snapshot, and each callback routes back
    // through `viewModel` instead of changing the state here.
    val ui = viewModel.uiState
    val listState = rememberLazyListState()
    // This is a UI-only flag. The delete action sets it to true, and every dialog button, as well
    // as dismissing the dialog, sets it back to false.
    var confirmClear by remember { mutableStateOf(false) }
    // 新消息 / 发送中状态变化时滚到底
    LaunchedEffect(ui.messages.size, ui.sending) {
        // `lastIndex` is -1 for an empty list, so no scroll is attempted. The target is the last
        // message, not the typing row that follows it while `sending` is true. `runCatching`
        // swallows any exception from the scroll animation, such as when a new key change restarts
        // the effect.
        val last = ui.messages.lastIndex
        if (last >= 0) runCatching { listState.animateScrollToItem(last) }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        SnColors.backgroundGradientStart,
                        SnColors.backgroundGradientEnd,
                    )
                )
            )
            .imePadding()
    ) {
        SnTopBar(
            title = "和小跟班聊天",
            onBack = onBack,
            actions = { SnTopBarAction(onClick = { confirmClear = true }, contentDescription = "清空聊天记录", icon = Icons.Filled.Delete) },
        )
        // The card appears only while `error` is non-null. "Retry" is offered only when the view
        // model reports `canRetry`, while "Got it" always clears the error through `dismissError`.
        ui.error?.let { msg ->
            SnSoftCard(modifier = Modifier.padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8)) {
                Text(text = msg, color = SnColors.textPrimary, style = SnTypography.typography.bodySmall)
                Spacer(Modifier.height(SnDimen.space4))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (ui.canRetry) SnTextButton(text = "重试", onClick = viewModel::retry, color = SnColors.ink)
                    SnTextButton(text = "知道了", onClick = viewModel::dismissError, color = SnColors.textDisabled)
                }
            }
        }
        // 消息列表
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space12),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        ) {
            // Rows are keyed by message id, so ids must be unique within `messages`. LazyColumn
            // rejects duplicate keys, and stable keys let it keep each row's state when messages
            // are added.
            items(ui.messages, key = { it.id }) { msg ->
                ChatBubble(msg)
            }
            // The typing indicator is appended as one extra item only while a send is in flight.
            // Its fixed string key must not collide with any message id.
            if (ui.sending) {
                item(key = "typing") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(SnDimen.radiusCard))
                                .background(SnColors.cardBackground)
                                .border(SnDimen.borderWidth, SnColors.panelBorder, RoundedCornerShape(SnDimen.radiusCard))
                                .padding(horizontal = SnDimen.space16, vertical = SnDimen.space12)
                        ) {
                            Text("小跟班正在说话…", style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
                        }
                    }
                }
            }
        }
        // 底部输入区
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space12)
        ) {
            // The field is disabled while sending, so the draft cannot change between starting a
            // send and receiving its reply.
            SnTextField(
                value = ui.draft,
                onValueChange = viewModel::updateDraft,
                placeholder = "跟小跟班说点什么…",
                singleLine = false,
                enabled = !ui.sending,
            )
            Spacer(Modifier.height(SnDimen.space8))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The counter counts characters after trimming. For example, a draft of "  hello
                // " shows 5/500. Its colour switches to `textPrimary` once the trimmed length
                // exceeds `MAX_AI_CHAT_CHARS`.
                Text(
                    text = "${ui.draft.trim().length}/500",
                    style = SnTypography.typography.labelSmall,
                    color = if (ui.draft.trim().length > MAX_AI_CHAT_CHARS) SnColors.textPrimary else SnColors.textDisabled,
                )
                Spacer(Modifier.weight(1f))
                // While sending, the button is replaced by a label. Otherwise the button's enabled
                // state depends entirely on `canSend` from the view model.
                if (ui.sending) {
                    Text("发送中…", style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
                } else {
                    SnSmallSecondaryButton(text = "发送", onClick = viewModel::send, enabled = ui.canSend)
                }
            }
        }
    }
    // The dialog sits outside the main Column, so it overlays the whole screen. Confirming resets
    // the flag first and then calls `clearHistory`.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                SnTextButton(text = "清空", onClick = { confirmClear = false; viewModel.clearHistory() }, color = SnColors.ink)
            },
            dismissButton = { SnTextButton(text = "先留着", onClick = { confirmClear = false }, color = SnColors.textSecondary) },
            title = { Text("清空聊天记录？", color = SnColors.textPrimary) },
            text = { Text("清空后会从今天开始重新聊，这次操作无法恢复哦。", color = SnColors.textSecondary) },
            containerColor = SnColors.cardBackground,
        )
    }
}

/**
 * Draws one message. User messages are right-aligned on an ink background with `textOnDark` text,
 * and companion messages are left-aligned on the card background. Every bubble shares the same
 * rounded shape and border and is capped at 300dp wide.
 */
@Composable
private fun ChatBubble(ui: AiChatMessageUi) {
    val isUser = ui.isUser
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        val shape = RoundedCornerShape(SnDimen.radiusCard)
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (isUser) SnColors.ink else SnColors.cardBackground)
                .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
                .padding(horizontal = SnDimen.space16, vertical = SnDimen.space12)
        ) {
            Text(
                text = ui.content,
                color = if (isUser) SnColors.textOnDark else SnColors.textPrimary,
                style = SnTypography.typography.bodyLarge,
            )
            // Only companion messages get the small signature label under their text. User bubbles
            // end after the content.
            if (!isUser) {
                // 跟班署名小标签
                Spacer(Modifier.height(SnDimen.space4))
                Text("小跟班", style = SnTypography.typography.labelSmall, color = SnColors.textDisabled)
            }
        }
    }
}
