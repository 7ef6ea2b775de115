package com.brivafen.child.ui.english

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

// Card offering to continue or discard a saved draft.
@Composable
private fun ResumeCard(
    draft: EnglishDraft,
    onResume: () -> Unit,
    onDiscard: () -> Unit,
) {
    SnSoftCard {
        // A finished draft is still offered here because its recitation was never uploaded, so the
        // heading picks between the not-uploaded and not-finished cases.
        Text(
            text = if (draft.state.finished) "上次已经背完，还没上传" else "上次没背完",
            color = SnColors.textPrimary,
            style = SnTypography.typography.titleSmall,
        )
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            text = "${draft.unitTitle} · 进度 ${draft.state.progressText}",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall,
        )
        Spacer(Modifier.height(SnDimen.space8))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SnSecondaryButton(
                text = "继续",
                onClick = onResume,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(SnDimen.space8))
            // Discard stays clickable; the disabled colour only makes it look weaker than resume.
            SnTextButton(text = "不背了", onClick = onDiscard, color = SnColors.textDisabled)
        }
    }
}
