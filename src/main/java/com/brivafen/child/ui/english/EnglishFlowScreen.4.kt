package com.brivafen.child.ui.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

// Detail page for one unit: loading, error and empty states, the plan line,
// the mode selector, notices, the word and sentence lists, and the start button.
@Composable
private fun DetailStep(state: EnglishUiState, model: EnglishViewModel) {
    val detail = state.detail
    when {
        // Loading is checked first, so a reload hides any detail already on screen until it
        // finishes.
        state.detailLoading -> SnLoadingView("正在拿这个单元的内容…")
        // The error view replaces the page only when no detail has loaded. If a detail exists, it
        // stays visible and the error is not shown here.
        state.detailError != null && detail == null -> SnErrorView(
            state.detailError,
            // Retry is only offered when a unit id is known.
            onRetry = state.unitId?.let { unitId -> { model.openUnit(unitId) } }
        )
        // There is no error and no detail here, so the unit is treated as empty rather than
        // failed.
        detail == null -> SnEmptyView("这个单元还没有内容", description = "可以让家长在家长端补充单词与句型。")
        else -> Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space12)
        ) {
            // --- 单元信息卡 ---
            SnCard {
                Text(detail.unit.displayTitle, style = SnTypography.typography.titleMedium, color = SnColors.textPrimary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    "${detail.unit.book} · 第 ${detail.unit.unitNo} 单元",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textSecondary
                )
                Spacer(Modifier.height(SnDimen.space8))
                PlanLine(detail, state.mode)
            }

            // --- 学习模式切换 ---
            ModeSelector(mode = state.mode, onAuto = model::chooseAuto, onSelf = model::chooseSelf)
            // All three notice strips dismiss through the same consumeNotice call.
            state.modeSyncError?.let {
                EnglishNoticeStrip(it, actionLabel = "知道了", onAction = model::consumeNotice)
            }
            state.notice?.let { EnglishNoticeStrip(it, actionLabel = "知道了", onAction = model::consumeNotice) }

            // --- 单词 ---
            if (detail.words.isNotEmpty()) {
                SectionHeader("单词", detail.words.size)
                detail.words.forEach { item ->
                    SelectableItemRow(
                        item = item,
                        selected = item.id in state.selectedIds,
                        onClick = { model.toggleItem(item.id) }
                    )
                }
            }

            // --- 句型 ---
            if (detail.sentences.isNotEmpty()) {
                SectionHeader("句型", detail.sentences.size)
                detail.sentences.forEach { item ->
                    SelectableItemRow(
                        item = item,
                        selected = item.id in state.selectedIds,
                        onClick = { model.toggleItem(item.id) }
                    )
                }
            }

            // This sits below the mode selector and notices, so they stay usable when the unit has
            // no items.
            if (detail.allItems.isEmpty()) {
                SnEmptyView("这个单元还没有单词/句型", description = "可以让家长在家长端补充。")
            }

            state.startError?.let {
                EnglishNoticeStrip(it, actionLabel = "知道了", onAction = model::consumeNotice)
            }

            Spacer(Modifier.height(SnDimen.space4))
            // The total comes from state.selectedCount. The per-kind counts include only ids found
            // in this unit's word and sentence lists.
            val selected = state.selectedCount
            val words = detail.words.count { it.id in state.selectedIds }
            val sentences = detail.sentences.count { it.id in state.selectedIds }
            Text(
                "已选 $selected 个（${words} 个单词，${sentences} 个句型）",
                style = SnTypography.typography.bodySmall,
                color = SnColors.textSecondary
            )
            // The button stays disabled until at least one item is selected, so goToPrepare is
            // never reached from here with an empty selection.
            SnPrimaryButton(
                text = "去准备",
                onClick = model::goToPrepare,
                enabled = state.selectedCount > 0
            )
        }
    }
}
