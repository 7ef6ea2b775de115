/*
 * Applies one light Material 3 scheme and no dark variant; roles not set here keep
 * lightColorScheme's defaults.
 */
package com.brivafen.common.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * 应用主题：Material 3 的颜色与排版取自 SnColors / SnTypography。
 */
@Composable
fun BrivaFenTheme(content: @Composable () -> Unit) {
    // Only palette colors feed these roles, so Material components pick up the app colors unless
    // they are given their own.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = SnColors.ink,
            onPrimary = SnColors.paper,
            secondary = SnColors.softWaterBlue,
            onSecondary = SnColors.ink,
            background = SnColors.background,
            onBackground = SnColors.textPrimary,
            surface = SnColors.cardBackground,
            onSurface = SnColors.textPrimary,
            onSurfaceVariant = SnColors.textSecondary,
            outline = SnColors.panelBorder,
        ),
        typography = SnTypography.typography,
        content = content,
    )
}
