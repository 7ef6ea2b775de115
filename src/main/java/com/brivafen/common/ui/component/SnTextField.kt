/*
 * Wraps Material 3's OutlinedTextField in the app's shape, typography and colors, so screens pass
 * only content and a few switches. It holds no text state: it shows value and reports edits
 * through onValueChange. The caller must store the new text and pass it back, or the field does
 * not change.
 */
package com.brivafen.common.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * 输入框：标签、占位文案、错误提示（显示在框下方）、键盘类型与显示变换。
 * singleLine 为 false 时最多撑开 4 行。
 */
@Composable
fun SnTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    errorText: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    // A slot lambda is built only when its text is non-null, so a null label, placeholder or
    // errorText removes that slot. errorText is shown whenever it is given, apart from isError,
    // which only switches to the error colors. Those colors reuse the focused border and primary
    // text colors, so the supporting text is what sets an error apart. maxLines 4 lets a
    // multi-line field grow to four lines and then scroll. keyboardType only picks the soft
    // keyboard, and visualTransformation changes only what is drawn, while value keeps the raw
    // text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = SnTypography.typography.bodyLarge,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = SnColors.textDisabled) } },
        supportingText = errorText?.let { { Text(it) } },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 4,
        shape = RoundedCornerShape(SnDimen.radiusInput),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = SnColors.textPrimary,
            unfocusedTextColor = SnColors.textPrimary,
            disabledTextColor = SnColors.textDisabled,
            focusedContainerColor = SnColors.inputBackground,
            unfocusedContainerColor = SnColors.inputBackground,
            disabledContainerColor = SnColors.wash,
            errorContainerColor = SnColors.inputBackground,
            cursorColor = SnColors.ink,
            focusedBorderColor = SnColors.panelBorder,
            unfocusedBorderColor = SnColors.textSecondary,
            disabledBorderColor = SnColors.textDisabled,
            errorBorderColor = SnColors.panelBorder,
            focusedLabelColor = SnColors.textPrimary,
            unfocusedLabelColor = SnColors.textSecondary,
            errorLabelColor = SnColors.textPrimary,
            errorSupportingTextColor = SnColors.textPrimary,
        ),
    )
}
