package com.brivafen.child.ui.english

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors

// Asks the child to confirm leaving an ongoing dictation.
@Composable
private fun ExitDictationDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Back presses and taps outside the dialog go to onDismiss, the same callback as the dismiss
    // button, so an accidental dismissal keeps the dictation running and onConfirm only fires from
    // its own button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SnColors.cardBackground,
        title = {
            Text("退出默写？", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                color = SnColors.textPrimary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        },
        text = {
            Text("默写进行中，退出将不会记录成绩。", fontSize = 18.sp,
                color = SnColors.textSecondary, textAlign = TextAlign.Center, lineHeight = 26.sp)
        },
        confirmButton = {
            SnTextButton("\u9000\u51fa\u9ed8\u5199", onConfirm, color = SnColors.ink)
        },
        dismissButton = {
            SnTextButton("\u7ee7\u7eed\u80cc", onDismiss, color = SnColors.textSecondary)
        }
    )
}
