package com.brivafen.child.ui.english

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

// Units step: an optional resume prompt, a title, then either the unit list
// or a loading, error or empty message.
@Composable
private fun UnitsStep(state: EnglishUiState, model: EnglishViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
        verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        // The resume prompt sits above the title and shows only while a draft is held.
        state.resumable?.let { draft ->
            ResumeCard(draft = draft, onResume = model::resumeDraft, onDiscard = model::discardDraft)
        }

        Text(
            text = "今天背哪个单元？",
            color = SnColors.textPrimary,
            style = SnTypography.typography.titleLarge,
        )

        when {
            // Loading takes over only while no units are held, so a refresh with units already
            // listed keeps the list on screen. It is checked first, so loading wins when an error
            // is also set.
            state.unitsLoading && state.units.isEmpty() -> {
                SnLoadingView(message = "正在拿单元列表…")
            }
            // The full error view with retry appears only when there is nothing to show. With
            // units present, the error falls through to the notice strip below.
            state.unitsError != null && state.units.isEmpty() -> {
                SnErrorView(message = state.unitsError, onRetry = model::refreshUnits)
            }
            // Reached only when not loading and no error is set, so this message means the list
            // came back with no units.
            state.units.isEmpty() -> {
                SnEmptyView(
                    title = "还没有英语单元",
                    hint = "可以让家长在家长端导入课本内容，之后这里就会出现单元。",
                    actionLabel = "刷新",
                    onAction = model::refreshUnits,
                )
            }
            else -> {
                // Units are already shown, so a refresh error only gets a notice strip
                state.unitsError?.let { err ->
                    EnglishNoticeStrip(text = err, actionText = "重试", onAction = model::refreshUnits)
                }
                for (u in state.units) {
                    UnitCard(unit = u, onClick = { model.openUnit(u.unitId) })
                }
            }
        }
    }
}
