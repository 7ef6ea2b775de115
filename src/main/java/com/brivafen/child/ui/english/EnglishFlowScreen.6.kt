package com.brivafen.child.ui.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
private fun PrepareStep(
    state: EnglishUiState,
    model: EnglishViewModel,
) {
    val detail = state.detail
    val dictation = state.dictation
    // Counts only ids found in the loaded detail lists, so while detail is null both counts show 0
    // even if selectedIds is not empty.
    val selectedWords = detail?.words?.count { it.id in state.selectedIds } ?: 0
    val selectedSentences = detail?.sentences?.count { it.id in state.selectedIds } ?: 0

    // Scrolling plus navigation-bar padding keep the bottom buttons reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
    ) {
        SnCard {
            Text("准备好了吗？", color = SnColors.textPrimary, style = SnTypography.typography.headlineMedium)
            Spacer(Modifier.height(SnDimen.space8))
            // detail 为空时用可续跑草稿的单元标题兜底，再退到默认标题。
            val titleText = detail?.unit?.displayTitle
                ?: state.resumable?.unitTitle
                ?: "英语默写"
            Text(titleText, color = SnColors.textSecondary, style = SnTypography.typography.titleSmall)
            Spacer(Modifier.height(SnDimen.space12))
            Row(
                horizontalArrangement = Arrangement.spacedBy(SnDimen.space16),
                verticalAlignment = Alignment.Top,
            ) {
                Metric("单词", selectedWords.toString())
                Metric("句型", selectedSentences.toString())
                // The total comes straight from state.selectedCount and is not the sum of the two
                // counts above, so it can differ while detail is missing.
                Metric("共", state.selectedCount.toString())
            }
        }
        SnSoftCard {
            Text(
                "接下来会读出你选中的内容，你只管听、在纸上默写。做一遍就拍一张照给家长看，不用在屏幕上写。",
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodySmall,
            )
        }

        // A start error stays on screen until consumeNotice clears it.
        state.startError?.let { err ->
            EnglishNoticeStrip(text = err, actionText = "知道了", onAction = model::consumeNotice)
        }

        // 续跑：本次默写未走完时提供“继续默写”。
        if (dictation != null && !dictation.finished) {
            // An unfinished dictation takes precedence, and the plain start button appears only
            // when no dictation exists.
            SnPrimaryButton(
                text = "继续默写（${dictation.progressText}）",
                onClick = model::continueDictation,
            )
            // 再给一条“重新开始”作为次选，会重新建一次默写。
            if (detail != null) {
                // Restart is offered only once detail is loaded, while continuing needs only the
                // existing dictation.
                SnSecondaryButton(
                    text = "重新开始（会重新建一次默写）",
                    onClick = model::startDictation,
                    loading = state.starting,
                )
            }
        } else if (dictation != null && dictation.finished) {
            // 答完了：把“去拍照”作为下一步给出。
            SnPrimaryButton(text = "去拍照上传", onClick = model::goToPhoto)
            Text(
                "已经过完全部 ${dictation.total} 个，拍张默写纸给家长看吧。",
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodySmall,
            )
        } else {
            SnPrimaryButton(
                text = "开始默写",
                onClick = model::startDictation,
                enabled = state.canStart,
                loading = state.starting,
            )
            // This hint depends on canStart alone, so it shows whenever starting is disabled.
            if (!state.canStart) {
                Text(
                    "还没有选内容：请返回上一步选几个单词或句型。",
                    color = SnColors.textDisabled,
                    style = SnTypography.typography.bodySmall,
                )
            }
        }
    }
}
