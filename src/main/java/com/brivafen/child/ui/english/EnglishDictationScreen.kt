package com.brivafen.child.ui.english

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import kotlinx.coroutines.delay

/** 默写页推进计时的步长（毫秒）。 */
private const val TICK_MILLIS = 1000L

/**
 * 默写步骤：用中文读出当前条目，孩子在纸上写英文；[AUTO_ADVANCE_MILLIS] 内没有操作就读下一个。
 * [paused] 为 true（退出确认框开着）时不计时也不朗读；[onExit] 打开退出确认框。
 */
@Composable
internal fun DictationStep(state: EnglishUiState, model: EnglishViewModel, paused: Boolean, onExit: () -> Unit) {
    val dictation = state.dictation ?: return
    val item = state.dictationItems.getOrNull(dictation.index)
    val tts = rememberChineseTts()

    // 换到新的一条、回到本页或关掉确认框时读一遍；暂停或读完时停下。
    LaunchedEffect(dictation.index, dictation.finished, paused) {
        if (paused || dictation.finished) tts.stop() else item?.let { tts.speak(it.chinese) }
    }
    // 前台计时：每秒交给 view model 推进一次，到时自动读下一个。
    LaunchedEffect(dictation.finished, paused) {
        if (paused || dictation.finished) return@LaunchedEffect
        while (true) {
            delay(TICK_MILLIS)
            model.onDictationTick(TICK_MILLIS)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
    ) {
        SnCard { EnglishStepChips(EnglishStep.Dictation) }
        SnCard {
            Text(
                "${model.currentUnitTitle()} · ${dictation.progressText}",
                style = SnTypography.typography.labelSmall,
                color = SnColors.textSecondary,
            )
            Spacer(Modifier.height(SnDimen.space8))
            if (dictation.finished || item == null) {
                Text("全部 ${dictation.total} 个都读完了", style = SnTypography.typography.headlineMedium, color = SnColors.textPrimary)
            } else {
                Text(item.chinese.ifBlank { "（没有中文）" }, style = SnTypography.typography.headlineMedium, color = SnColors.textPrimary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(if (item.isWord) "写出这个单词" else "写出这个句子", style = SnTypography.typography.bodySmall, color = SnColors.textSecondary)
                Spacer(Modifier.height(SnDimen.space12))
                LinearProgressIndicator(
                    progress = { dictation.idleFraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = SnColors.ink,
                    trackColor = SnColors.progressTrack,
                )
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    "${dictation.remainingMillis / 1000} 秒后读下一个",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textDisabled,
                )
            }
        }

        // 没有中文语音时只看文字；媒体音量为 0 时提醒调大。
        if (tts.availability == TtsAvailability.Unavailable) {
            SnSoftCard {
                Text(tts.degradedReason ?: "手机缺少中文语音，已改为只看文字", style = SnTypography.typography.bodySmall, color = SnColors.textPrimary)
            }
        } else if (tts.mediaVolumeMuted) {
            SnSoftCard {
                Text("媒体音量是 0，调大音量才听得见", style = SnTypography.typography.bodySmall, color = SnColors.textPrimary)
            }
        }

        if (dictation.finished) {
            SnPrimaryButton(text = "去拍照上传", onClick = model::goToPhoto)
            SnSecondaryButton(text = "回到最后一个", onClick = model::dictationPrevious)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space8)) {
                SnSecondaryButton(
                    text = "上一个",
                    onClick = model::dictationPrevious,
                    modifier = Modifier.weight(1f),
                    enabled = dictation.index > 0,
                )
                SnSecondaryButton(
                    text = "再读一遍",
                    onClick = {
                        model.dictationReplay()
                        item?.let { tts.speak(it.chinese) }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            SnPrimaryButton(
                text = if (dictation.index >= dictation.total - 1) "写完了" else "下一个",
                onClick = model::dictationNext,
            )
        }
        SnTextButton(text = "暂停", onClick = onExit, color = SnColors.textSecondary)
    }
}

/** 一轮默写的进度：准备 → 默写 → 拍照 → 提交，当前这一步涂黑。 */
@Composable
internal fun EnglishStepChips(current: EnglishStep) {
    val steps = listOf(
        EnglishStep.Prepare to "准备",
        EnglishStep.Dictation to "默写",
        EnglishStep.Photo to "拍照",
        EnglishStep.Submitted to "提交",
    )
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    Row(horizontalArrangement = Arrangement.spacedBy(SnDimen.space8), verticalAlignment = Alignment.CenterVertically) {
        for ((step, label) in steps) {
            val selected = step == current
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(if (selected) SnColors.ink else SnColors.cardBackground)
                    .border(SnDimen.borderWidth, if (selected) SnColors.ink else SnColors.textDisabled, shape)
                    .padding(vertical = SnDimen.space4),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = SnTypography.typography.labelMedium,
                    color = if (selected) SnColors.textOnDark else SnColors.textSecondary,
                )
            }
        }
    }
}
