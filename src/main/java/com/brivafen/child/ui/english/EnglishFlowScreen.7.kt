package com.brivafen.child.ui.english

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

@Composable
private fun Metric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The value sits above its label.
        Text(value, style = SnTypography.metricNumber, color = SnColors.ink)
        Text(label, style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
    }
}

@Composable
fun EnglishNoticeStrip(
    text: String,
    actionText: String,
    onAction: () -> Unit
) {
    SnSoftCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text all width the button leaves, so the button keeps its
            // natural size at the row's end and long text wraps instead of pushing it out.
            Text(text, modifier = Modifier.weight(1f), style = SnTypography.typography.bodySmall, color = SnColors.textPrimary)
            SnTextButton(actionText, onAction)
        }
    }
}

@Composable
private fun EnglishBadge(label: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(SnDimen.radiusBadge))
            .background(SnColors.ink)
            .padding(horizontal = SnDimen.space8, vertical = SnDimen.space4)
    ) {
        Text(label, style = SnTypography.typography.labelSmall, color = SnColors.textOnDark)
    }
}
