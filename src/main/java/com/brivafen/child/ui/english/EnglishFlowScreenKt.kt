package com.brivafen.child.ui.english

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

// Draws one English unit as a card with its title, counts and status.
@Composable
internal fun UnitCard(unit: EnglishUnitUi, onClick: () -> Unit) {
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

// A bordered, clickable row that shows a check badge, an item's Chinese text,
// its English text and a word or sentence label.
@Composable
internal fun SelectableItemRow(
    ui: EnglishItemUi,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(SnDimen.radiusInput)
    val bdWidth = if (selected) SnDimen.borderWidthStrong else SnDimen.borderWidth
    val bdColor = if (selected) SnColors.ink else SnColors.textDisabled
    // Clip comes before background and clickable so the fill and the ripple both stay inside the
    // rounded corners. Padding comes after clickable, so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) SnColors.wash else SnColors.cardBackground)
            .border(bdWidth, bdColor, shape)
            .clickable { onClick() }
            .padding(horizontal = SnDimen.space12, vertical = SnDimen.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ——— 选中勾
        Box(
            modifier = Modifier
                .size(SnDimen.iconMedium)
                .clip(RoundedCornerShape(SnDimen.radiusBadge))
                .background(if (selected) SnColors.ink else SnColors.paper)
                .border(SnDimen.borderWidth, SnColors.ink, RoundedCornerShape(SnDimen.radiusBadge)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge box is always drawn and only the check mark toggles, so the row's layout
            // does not shift when selection changes.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check, contentDescription = null,
                    modifier = Modifier.size(SnDimen.iconSmall),
                    tint = SnColors.paper,
                )
            }
        }
        Spacer(Modifier.width(SnDimen.space12))
        // Weight 1f gives the text column all leftover width, which keeps the label pinned at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // A blank Chinese text shows a placeholder so the title line is never empty.
            Text(
                text = ui.chinese.ifBlank { "（没有中文）" },
                style = SnTypography.typography.titleSmall, color = SnColors.textPrimary,
            )
            // With blank English, the spacer is skipped too, leaving no stray gap.
            if (ui.english.isNotBlank()) {
                Spacer(Modifier.height(SnDimen.space4))
                Text(
                    text = ui.english, style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                )
            }
        }
        // isWord true shows "词"; otherwise "句".
        Text(
            text = if (ui.isWord) "词" else "句", style = SnTypography.typography.labelSmall,
            color = SnColors.textDisabled,
        )
    }
}
