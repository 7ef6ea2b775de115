package com.brivafen.child.ui.english

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
private fun PlanLine(ui: EnglishUnitDetailUi, mode: String) {
    val plan = ui.plan
    // Only today's ids that actually exist in this unit are counted
    val todayCount = plan?.todayIds?.count { id -> ui.allItems.any { it.id == id } } ?: 0
    // Branch order matters: a missing plan wins, then "self" mode hides the plan even when one
    // exists, and only then is today's count used. For example, todayIds [a, b, x] with x not in
    // the unit gives 2.
    val text = when {
        plan == null -> "这个单元还没有计划，可以自己选要背的内容"
        mode == "self" -> "现在是自己选：这个单元的按天计划已关闭"
        todayCount > 0 -> "三天计划：第 ${plan.day}/${plan.totalDays} 天 · 今天该背 $todayCount 个（已帮你选好）"
        else -> "三天计划：第 ${plan.day}/${plan.totalDays} 天 · 今天没有安排，可以自己选"
    }
    Text(
        text = text,
        color = SnColors.textSecondary,
        style = SnTypography.typography.bodySmall
    )
}

@Composable
private fun ModeSelector(mode: String, onAutoClick: () -> Unit, onSelfClick: () -> Unit) {
    // Only "auto" or "self" selects a chip. Any other mode leaves both unselected.
    Row(
        horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row's width evenly between the two chips.
        ModeChip(
            label = "按今天计划",
            selected = (mode == "auto"),
            onClick = onAutoClick,
            modifier = Modifier.weight(1f)
        )
        ModeChip(
            label = "自己选",
            selected = (mode == "self"),
            onClick = onSelfClick,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    // Clipping before background and clickable keeps the fill and the touch ripple inside the
    // rounded shape.
    Box(
        modifier = modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (selected) SnColors.ink else SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Text color flips with the chip fill so the label stays readable on both backgrounds.
        Text(
            text = label,
            color = if (selected) SnColors.textOnDark else SnColors.textPrimary,
            style = SnTypography.typography.labelMedium
        )
    }
}

@Composable
private fun SectionHeader(title: String, count: Int) {
    Text(
        text = "$title（$count）",
        modifier = Modifier.padding(top = SnDimen.space4),
        color = SnColors.textPrimary,
        style = SnTypography.typography.titleSmall
    )
}
