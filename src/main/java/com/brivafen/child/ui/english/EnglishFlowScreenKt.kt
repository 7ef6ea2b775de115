package com.brivafen.child.ui.english

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

// Draws one English unit as a card with its title, counts and status.
@Composable
private fun UnitCard(unit: EnglishUnitUi, onClick: () -> Unit) {
    SnCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all width left over by the spacer and status column, so
            // long titles wrap here instead of squeezing the status.
            Column(modifier = Modifier.weight(1f)) {
                // A blank book (empty or whitespace only) drops the book prefix, so unit 3 gives
                // "第 3 单元", while book "B1" with unit 3 gives "B1 · 第 3 单元".
                val head = (if (unit.book.isBlank()) "第 ${unit.unitNo}" else "${unit.book} · 第 ${unit.unitNo}") + " 单元"
                Text(text = head, style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(text = unit.displayTitle, style = SnTypography.typography.titleMedium, color = SnColors.textPrimary)
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    text = "${unit.wordCount} 个单词 · ${unit.sentenceCount} 个句型",
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary
                )
            }
            Spacer(Modifier.width(SnDimen.space12))
            Column(horizontalAlignment = Alignment.End) {
                if (unit.doneToday) {
                    EnglishBadge("今天已背")
                    // The spacer sits inside the branch so no gap is left above the plan label
                    // when the badge is absent.
                    Spacer(Modifier.height(SnDimen.space4))
                }
                Text(
                    text = if (unit.isAutoPlan) "按天计划" else "自己选",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textDisabled
                )
            }
        }
    }
}
