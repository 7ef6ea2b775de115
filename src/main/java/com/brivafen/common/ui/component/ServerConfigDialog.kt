/*
 * Renders a dialog for editing the backend base address and hands a normalized address to the
 * caller on save. The field keeps raw text in local state, and `normalizeBaseUrl` is re-run on
 * every recomposition. Its result both enables the Save button and becomes the saved value. Preset
 * chips overwrite the field with fixed addresses, and `onSave` or `onDismiss` are left to the
 * caller, which decides whether to close the dialog.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * 服务器配置对话框：编辑后端地址，保存时传出规范化后的地址。
 * - 提供正式环境 / USB 真机 / 模拟器三个常用地址快捷填入
 */
@Composable
fun ServerConfigDialog(
    current: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The state is seeded from `current` only on first composition; because `remember` has no key,
    // a later change to `current` does not reset what the user is typing.
    var text by remember { mutableStateOf(current) }

    // Because this runs on every recomposition, Save tracks each keystroke; for example, "   "
    // normalizes to "" and disables the button.
    val normalized = normalizeBaseUrl(text)
    val isValid = normalized.isNotEmpty()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SnPrimaryButton(
                text = "保存",
                onClick = { onSave(normalized) },
                modifier = Modifier.fillMaxWidth(0.6f),
                enabled = isValid
            )
        },
        dismissButton = {
            SnTextButton(text = "取消", onClick = onDismiss, color = SnColors.textSecondary)
        },
        title = {
            Text("后端地址")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The field shows the raw text and is not rewritten while typing; normalization
                // applies only to what is saved.
                SnTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = "后端地址",
                    placeholder = "https://203.0.113.10/",
                    keyboardType = KeyboardType.Uri
                )
                Spacer(Modifier.height(SnDimen.space12))
                Text(
                    "常用地址：",
                    color = SnColors.textSecondary,
                    style = SnTypography.typography.labelSmall
                )
                Spacer(Modifier.height(SnDimen.space8))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip replaces the whole field with a value that already has a scheme
                    // and a trailing slash, so normalization returns it unchanged.
                    QuickAddress("正式环境 203.0.113.10") {
                        text = "https://203.0.113.10/"
                    }
                }
                Spacer(Modifier.height(SnDimen.space8))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
                    verticalAlignment = Alignment.Top
                ) {
                    QuickAddress("USB 真机 127.0.0.1") {
                        text = "http://127.0.0.1:3000/"
                    }
                    QuickAddress("模拟器 10.0.2.2") {
                        text = "http://10.0.2.2:3000/"
                    }
                }
                Spacer(Modifier.height(SnDimen.space12))
                Text(
                    "· 正式环境：https://203.0.113.10/（必须带 https://，正式包禁止明文流量）\n" +
                    "· 真机调试：用 127.0.0.1，先在电脑执行 adb reverse tcp:3000 tcp:3000\n" +
                    "· 模拟器：用 10.0.2.2\n" +
                    "· 改完立即生效，无需重启 App",
                    color = SnColors.textDisabled,
                    style = SnTypography.typography.labelSmall
                )
            }
        },
        containerColor = SnColors.cardBackground
    )
}

@Composable
private fun QuickAddress(label: String, onClick: () -> Unit) {
    // `clip` comes before `background` so the tint fills the rounded shape. `clickable` comes
    // before `padding`, so the padded area also receives taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(SnDimen.radiusBadge))
            .background(SnColors.softWaterBlue.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .padding(horizontal = SnDimen.space12, vertical = SnDimen.space8),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = SnColors.prussianBlue,
            style = SnTypography.typography.labelSmall
        )
    }
}

/**
 * 前置规范化。允许输入宽松，存前整理成合规形态。
 * - 空字符串 / 仅空白 → 返回空串，调用方判定 isValid=false
 * - 缺 scheme → 自动补 "https://"
 * - 末尾补 "/"
 *
 * 例：
 *   "127.0.0.1:3000"             -> "https://127.0.0.1:3000/"
 *   "example.com"                -> "https://example.com/"
 *   "https://example.com"        -> "https://example.com/"
 */
internal fun normalizeBaseUrl(input: String): String {
    // Trimming comes first so that whitespace-only input takes the empty branch and spaces never
    // end up inside the saved address.
    var url = input.trim()
    if (url.isEmpty()) return ""
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
        url = "https://$url"
    }
    if (!url.endsWith("/")) {
        url += "/"
    }
    return url
}
