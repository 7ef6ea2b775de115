/*
 * Renders a review screen for the most recent recitation record, choosing between a loading,
 * error, empty or card-list view from the view model's state. The top-level screen reads one state
 * object and passes parts of it down to the header, the chips and the cards. Every user action is
 * sent back to the view model as a callback: retry, module selection, shuffle, per-card reveal,
 * reveal-all and hide-all. Speaking goes to the TTS handle instead. Apart from that handle and the
 * scroll position, the composables keep no state of their own, so what is shown always follows the
 * view model.
 */
package com.brivafen.child.ui.english

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnSmallOutlineButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * “复习上次背的”：展示最近一次背诵记录里的中英对照卡片。
 *
 * 中文为主显示，点卡片显示英文，可朗读中文；没有中文语音时见
 * [rememberChineseTts] 的文字兜底。查不到记录时走空状态。
 */
@Composable
fun EnglishReviewScreen(
    onBack: () -> Unit,
    model: EnglishReviewViewModel = viewModel(),
) {
    // Every branch below reads this one state object, so one composition never mixes values from
    // two different states.
    val uiState = model.uiState
    // This handle supplies the availability check, the fallback reason and speak() for each card's
    // voice button.
    val tts = rememberChineseTts()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd),
                ),
            ),
    ) {
        SnTopBar(title = "复习上次背的", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        ) {
            // The checks run in order, so loading hides a pending error and an error hides the
            // no-record state. Cards appear only when all three checks are false.
            if (uiState.loading) {
                SnLoadingView(message = "正在拿上次背的内容…")
            } else if (uiState.error != null) {
                // The retry button calls the model through a method reference; this screen does
                // not clear the error itself.
                SnErrorView(message = uiState.error, onRetry = model::retry)
            } else if (uiState.noRecord) {
                SnEmptyView(
                    title = "还没有背诵记录",
                    subtitle = "先去「背诵英语」背一次并提交，之后这里就能复习上次的词。",
                )
            } else {
                ReviewHeader(uiState = uiState, model = model)

                // The notice appears only for Unavailable; any other availability shows nothing.
                // Speak buttons still appear on the cards either way.
                if (tts.availability == TtsAvailability.Unavailable) {
                    SnSoftCard {
                        Text(
                            text = tts.degradedReason ?: "手机缺少中文语音，已改为只看文字",
                            color = SnColors.textPrimary,
                            style = SnTypography.typography.bodySmall,
                        )
                    }
                }

                // Both numbers come from the state. With 10 cards and 3 revealed, the line reads
                // "已看 3/10". With no cards it reads "0/0".
                Text(
                    text = "点卡片显示英文 · 已看 ${uiState.revealedCount}/${uiState.displayCards.size}",
                    color = SnColors.textDisabled,
                    style = SnTypography.typography.labelSmall,
                )

                // Cards sit in a scrolling Column rather than a lazy list, so every card is
                // composed at once. A card is revealed when its id is in revealedIds, so cards
                // that share an id show and hide together.
                for (card in uiState.displayCards) {
                    ReviewCardItem(
                        card = card,
                        revealed = card.id in uiState.revealedIds,
                        onReveal = { model.toggleReveal(card.id) },
                        onSpeak = { tts.speak(card.chinese) },
                    )
                }

                // The reveal-all and hide-all buttons appear only when there is at least one card,
                // since they would have nothing to act on.
                if (uiState.displayCards.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SnTextButton(
                            text = "全部显示",
                            onClick = model::revealAll,
                            color = SnColors.textSecondary,
                        )
                        Spacer(Modifier.width(SnDimen.space8))
                        SnTextButton(
                            text = "全部收起",
                            onClick = model::hideAll,
                            color = SnColors.textDisabled,
                        )
                    }
                }
                // Adds extra blank space under the last row, inside the scrolling area.
                Spacer(Modifier.height(SnDimen.space16))
            }
        }
    }
}

/** 顶部：unit 名字 + 最近一次提交 + 模块切换 + 洗牌。 */
@Composable
private fun ReviewHeader(
    uiState: EnglishReviewUiState,
    model: EnglishReviewViewModel,
) {
    // The title falls back to a generic label when unitTitle is empty or only whitespace.
    SnCard {
        Text(
            text = uiState.unitTitle.ifBlank { "上次背的内容" },
            color = SnColors.textPrimary,
            style = SnTypography.typography.titleMedium,
        )
        Spacer(Modifier.height(SnDimen.space4))
        // itemCount and submissionStatus are shown exactly as the state holds them; they are not
        // checked against the number of cards shown.
        Text(
            text = "最近一次提交：${uiState.itemCount} 个 · ${uiState.submissionStatus}",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall,
        )

        // The chips compare with the same module names the view model stores in module, so one of
        // them is always selected.
        if (uiState.hasWords && uiState.hasSentences) {
            Spacer(Modifier.height(SnDimen.space12))
            // 只有同时包含单词和句型时才显示模块切换。
            Row(
                horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip is selected by comparing module with its constant, and a click sends
                // that same constant. Weight 1f makes the two chips split the row width equally.
                ReviewChip(
                    label = "单词",
                    selected = uiState.module == ENGLISH_MODULE_WORD,
                    onClick = { model.selectModule(ENGLISH_MODULE_WORD) },
                    modifier = Modifier.weight(1f),
                )
                ReviewChip(
                    label = "句型",
                    selected = uiState.module == ENGLISH_MODULE_SENTENCE,
                    onClick = { model.selectModule(ENGLISH_MODULE_SENTENCE) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(SnDimen.space12))
        Row(
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
            verticalAlignment = Alignment.Top,
        ) {
            // The label names what a click will do, not the current order. When the list is
            // shuffled it offers the textbook order; otherwise it offers to shuffle.
            SnSmallOutlineButton(
                text = if (uiState.shuffled) "按课本顺序" else "打乱顺序",
                onClick = model::toggleShuffle,
            )
        }
    }
}

/**
 * Draws one option of the module switch as a rounded, tappable box at least one touch target tall.
 * Only the fill and text colours change with selection; the border stays the same. The box is
 * clipped before it is filled and made clickable, so both the fill and the press ripple follow the
 * rounded shape.
 */
@Composable
private fun ReviewChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for the clip and the border, so the outline lines up with the filled
    // area.
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Box(
        modifier = modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (selected) SnColors.ink else SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) SnColors.textOnDark else SnColors.textPrimary,
            style = SnTypography.typography.labelMedium,
        )
    }
}

/**
 * 一张中英对照卡：中文主，点一下显示英文，[onSpeak] 朗读中文。
 */
@Composable
private fun ReviewCardItem(
    card: ReviewCardUi,
    revealed: Boolean,
    onReveal: () -> Unit,
    onSpeak: () -> Unit,
) {
    // Tapping anywhere on the card toggles its reveal. The voice IconButton handles its own
    // clicks, so tapping it speaks without revealing the English.
    SnCard(onClick = onReveal) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // 中文为空时显示占位提示，不留白。
                Text(
                    text = card.chinese.ifBlank { "（没有中文）" },
                    color = SnColors.textPrimary,
                    style = SnTypography.typography.titleMedium,
                )
                Spacer(Modifier.height(SnDimen.space8))
                // While hidden, a grey hint replaces the English, so the user tries to recall the
                // word first. A revealed card with blank English shows a placeholder.
                if (revealed) {
                    Text(
                        text = card.english.ifBlank { "（没有英文）" },
                        color = SnColors.textPrimary,
                        style = SnTypography.typography.bodyLarge,
                    )
                } else {
                    Text(
                        text = "点一下看英文",
                        color = SnColors.textDisabled,
                        textAlign = TextAlign.Start,
                        style = SnTypography.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.width(SnDimen.space8))
            // The button size is fixed at the minimum touch target, so the voice control keeps the
            // same tap area on every card.
            IconButton(
                onClick = onSpeak,
                modifier = Modifier.size(SnDimen.minTouchTarget),
            ) {
                // The content description gives screen readers a label for this icon-only button.
                Icon(
                    imageVector = Icons.Default.VolumeUp,
                    contentDescription = "听中文",
                    tint = SnColors.actionPrimaryBg,
                )
            }
        }
    }
}
