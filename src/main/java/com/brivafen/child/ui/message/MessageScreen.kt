/*
 * Renders the child's message board with a parent as one Compose screen. Everything shown comes
 * from `ChildMessageViewModel.uiState`, and user actions go back through the model's `refresh`,
 * `send`, `updateDraft`, `consumeToast` and `dismissErrors`. `rememberChildMessageViewModel`
 * builds the model over a `MessageCacheStore` in the app's files directory. `MessageBubble` draws
 * each entry, `NoticeStrip` renders the cache, error, toast and send-failure banners, and
 * `messageTimeText` turns a message timestamp into an HH:mm caption. Three `LaunchedEffect`s
 * handle side work, keyed on entering the screen, on the message count and on the toast value.
 */
package com.brivafen.child.ui.message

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.NotificationHelper
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.ui.component.SnSmallSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnDog
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * 儿童端「给家长留言」页:孩子与家长之间的双向留言板。
 *
 *  - 按时间顺序显示留言,自己这端靠右、家长那端靠左,
 *    自己发出且家长已读的留言下方小字标「家长已读」([MessageDto.readAt])。
 *  - 输入框 + 字数计数(上限 500)+ 发送钮,只有能发时发送钮才可点。
 *  - 状态来自 [ChildMessageViewModel];显示缓存记录或请求失败时给出提示条并可重试。
 */
@Composable
fun MessageScreen(
    onBack: () -> Unit,
    model: ChildMessageViewModel = rememberChildMessageViewModel(),
) {
    // Needed only to clear the pending message notification when the screen opens.
    val context = LocalContext.current
    // One snapshot of the model state per composition, so every branch below reads the same
    // values.
    val state = model.uiState
    // The list state is held here, not inside the `LazyColumn`, so the scroll effect below can
    // drive the same list.
    val listState = rememberLazyListState()

    // 进屏即清「有新留言」提醒,失败只记录不崩。
    LaunchedEffect(Unit) {
        try {
            // Keyed on `Unit`, so this runs once each time the screen enters composition, not on
            // every recomposition.
            NotificationHelper.clearMessage(context)
        } catch (e: Throwable) {
            Diagnostics.swallowed("留言页/清除留言提醒", e)
        }
    }

    // 新消息自动滚到列表末项;滚动异常由 runCatching 兜住,不崩主屏。
    LaunchedEffect(state.messages.size) {
        // Guards the scroll, since `lastIndex` of an empty list is -1.
        if (state.messages.isEmpty()) return@LaunchedEffect
        // Keyed on the count only, so replacing a message without changing the count does not
        // scroll; going from 5 to 6 messages scrolls to index 5.
        runCatching { listState.animateScrollToItem(state.messages.lastIndex) }
    }

    // toast 4 秒后自清;toast 变化时本 LaunchedEffect 按 key 重启。
    LaunchedEffect(state.toast) {
        if (state.toast != null) {
            // If a new toast arrives during the wait, this coroutine is cancelled and a fresh
            // four-second wait starts. A manual dismiss sets the toast to null, and the restarted
            // effect then does nothing.
            delay(4000L)
            model.consumeToast()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        SnColors.backgroundGradientStart,
                        SnColors.backgroundGradientEnd,
                    ),
                ),
            )
            // 键盘弹出时整页上移,留言输入框不被键盘盖住。
            .imePadding(),
    ) {
        SnTopBar(title = "给家长留言", onBack = onBack)

        // 提示条:显示的是缓存记录,或请求失败,可重试。
        if (state.showingCached) {
            // With `showingCached` and an error such as "timeout", the strip reads the
            // cached-record text followed by "（timeout）"; with no error it falls back to the "may
            // not be latest" note.
            NoticeStrip(
                text = "显示的是上次的记录" + (state.error?.let { "（$it）" } ?: "（可能不是最新的）"),
                actionText = "重试",
                onAction = model::refresh,
            )
        } else if (state.error != null) {
            // This is an `else` branch, so a pending error is shown once, inside the cached
            // notice, instead of in two strips.
            NoticeStrip(state.error, actionText = "重试", onAction = model::refresh)
        }
        // toast 提示条,4 秒后自清(见上方 LaunchedEffect)。
        state.toast?.let { toast ->
            NoticeStrip(toast, actionText = "知道了", onAction = model::consumeToast)
        }

        // 中部:消息列表 / 空态 / 加载态,占满余量。
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The loading text appears only when there is nothing to show yet; a refresh with
                // messages already present keeps the list visible.
                state.loading && state.messages.isEmpty() -> {
                    Text(
                        text = "正在加载…",
                        modifier = Modifier.align(Alignment.Center),
                        color = SnColors.textSecondary,
                        style = SnTypography.typography.bodyMedium,
                    )
                }
                // Reached when not loading and still empty, after the first load has returned no
                // messages.
                state.messages.isEmpty() -> EmptyHint()
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        horizontal = SnDimen.pageHorizontal,
                        vertical = SnDimen.space16,
                    ),
                    verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
                ) {
                    // 以留言 id 作为列表项 key。
                    items(state.messages, key = { it.id }) { dto ->
                        // Parent messages not yet read and newer than the last read marker
                        val unread = !dto.isFromChild && dto.readAt == null && dto.id > state.readUpToId
                        // With `readUpToId` = 10, a parent message with id 12 and null `readAt` is
                        // unread, while id 9 is not; the child's own messages are never marked
                        // unread.
                        MessageBubble(dto, unread)
                    }
                }
            }
        }

        // 发送失败提示条。
        state.sendError?.let { sendError ->
            NoticeStrip(sendError, actionText = "知道了", onAction = model::dismissErrors)
        }

        // 下部:发送区(输入框 + 计数 + 发送钮)。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space12),
        ) {
            // The field is disabled while a send is in flight, so the draft cannot change under
            // the request.
            SnTextField(
                value = state.draft,
                onValueChange = model::updateDraft,
                placeholder = "给家长写一句…",
                enabled = !state.sending,
                singleLine = false,
            )
            Spacer(Modifier.height(SnDimen.space8))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The counter uses the trimmed length, so "  hi  " shows 2/500, and its colour
                // switches to `textPrimary` once that length exceeds `MAX_BODY_CHARS`.
                Text(
                    text = "${state.draft.trim().length}/500",
                    color = if (state.draft.trim().length > MAX_BODY_CHARS) {
                        SnColors.textPrimary     // 超长时加深显示
                    } else {
                        SnColors.textDisabled
                    },
                    style = SnTypography.typography.labelSmall,
                )
                Spacer(Modifier.weight(1f))
                // While sending, the button is replaced by a label, so a second send cannot be
                // started until the first finishes.
                if (state.sending) {
                    Text(text = "发送中…", color = SnColors.textSecondary, style = SnTypography.typography.labelSmall)
                } else {
                    // Whether sending is allowed is decided by the model's `canSend`, not
                    // recomputed here.
                    SnSmallSecondaryButton(
                        text = "发送",
                        onClick = model::send,
                        enabled = state.canSend,
                    )
                }
            }
        }
    }
}

/**
 * 以 [MessageCacheStore] 组出 ChildMessageViewModel 工厂并取得 ViewModel。
 */
@Composable
private fun rememberChildMessageViewModel(): ChildMessageViewModel {
    val context = LocalContext.current
    // The store is remembered per context and rooted in the application's `filesDir`.
    // `viewModel()` returns an existing instance for the current owner, so the factory takes
    // effect only when none exists yet.
    val factory = ChildMessageViewModel.factory(
        remember(context) {
            MessageCacheStore(
                directory = context.applicationContext.filesDir,
                log = { stage, summary ->
                    Diagnostics.breadcrumb(stage, summary)
                },
            )
        },
    )
    return viewModel(factory = factory)
}

/**
 * 单条留言气泡:自己这端(fromChild=true)深底白字、右对齐,家长那端白底灰边、左对齐。
 * [unread] 为 true 时小字标「未读」;否则自己发出且 readAt!=null 时标「家长已读」。
 */
@Composable
internal fun MessageBubble(message: MessageDto, unread: Boolean) {
    val fromChild = message.isFromChild
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromChild) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val shape = RoundedCornerShape(SnDimen.radiusCard)
        // Bubbles are capped at 300dp wide, so long text wraps instead of spanning the row; the
        // `Row` arrangement pushes the child's bubbles to the end.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (fromChild) SnColors.ink else SnColors.cardBackground)
                .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
                .padding(horizontal = SnDimen.space16, vertical = SnDimen.space12),
        ) {
            Text(
                text = message.body,
                color = if (fromChild) SnColors.textOnDark else SnColors.textPrimary,
                style = SnTypography.typography.bodyLarge,
            )
            Spacer(Modifier.height(SnDimen.space4))
            // Builds captions such as "14:05 · 未读". The unread tag takes precedence over the read
            // receipt, and only one of the two is ever appended.
            val caption = buildString {
                append(messageTimeText(message.createdAt))
                if (unread) {
                    append(" · 未读")
                } else if (fromChild && message.readAt != null) {
                    append(" · 家长已读")
                }
            }
            Text(
                text = caption,
                color = if (fromChild) SnColors.textOnDark.copy(alpha = 0.7f) else SnColors.textDisabled,
                style = SnTypography.typography.labelSmall,
            )
        }
    }
}

/**
 * 空态引导:小狗插画 + 标题 + 一句说明。
 */
@Composable
private fun EmptyHint() {
    // Fills the whole weighted box, so the illustration and text sit centred in the space between
    // the top bar and the input area.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SnDog(size = 104.dp)
        Spacer(Modifier.height(SnDimen.space16))
        Text(text = "还没有留言", color = SnColors.textPrimary, style = SnTypography.typography.titleMedium)
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            text = "家长可以在家长端给你留言；\n你也可以在这里告诉他你的想法。",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * 不打断式提示条:左侧文字 + 右侧操作按钮。
 */
@Composable
private fun NoticeStrip(text: String, actionText: String, onAction: () -> Unit) {
    // Each strip carries its own horizontal page padding, so several strips stacked in the
    // `Column` line up with the list content.
    SnSoftCard(Modifier.padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `weight(1f)` gives the text all width left after the button, so long messages wrap
            // and the action stays at the end.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = SnColors.textPrimary,
                style = SnTypography.typography.bodySmall,
            )
            SnTextButton(text = actionText, onClick = onAction)
        }
    }
}

/**
 * 消息时间 → 本机时区「HH:mm」:优先按带时区的 OffsetDateTime 解析,
 * 失败再按 LocalTime 解析,都解析不出则返回空串。
 */
private fun messageTimeText(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // The 24-hour pattern drops the date and seconds, so messages from different days show only
    // their time of day.
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    return runCatching {
        // A value with time 06:30 at offset +00:00 becomes "14:30" on a device whose default zone
        // is +08:00.
        OffsetDateTime.parse(iso)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalTime()
            .format(formatter)
    }.getOrElse {
        // The fallback handles bare times such as "09:15:30" → "09:15"; any other string yields
        // "", leaving a caption like " · 未读" with no time.
        runCatching { LocalTime.parse(iso).format(formatter) }.getOrDefault("")
    }
}
