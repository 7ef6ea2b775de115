/*
 * Sets up the app's text styles, all in the system default font: a Material3 Typography for
 * theme-wide slots, plus standalone number styles outside it. Shorthand properties re-expose
 * chosen slots of that Typography for direct use. The number styles apply a tabular-figures font
 * feature so changing digits keep a fixed width. Everything is read-only state on one object,
 * initialized top to bottom on first access.
 */
package com.brivafen.common.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Snoopy 排版（全程系统字体 + 定宽数字）：
 * - UI 正文/标题 = 系统默认 sans。
 * - timerNumber / metricNumber 等：定宽数字（tabular-nums 的 FontFeature），
 *   数字变化时不横跳。
 */
object SnTypography {
    /**
     * OpenType feature tag for tabular figures, passed as fontFeatureSettings by all four number
     * styles below; it makes every digit take one advance width, so a count going from 11 to 88
     * doesn't shift the text beside it.
     */
    internal const val TABULAR_NUMS = "tnum"

    /**
     * Overrides twelve slots; displayMedium, displaySmall and headlineSmall are not passed, so
     * they keep the Material3 defaults and their font settings.
     */
    val typography = Typography(
        // 展示/标题 = 系统 sans。
        displayLarge = TextStyle(
            fontWeight = FontWeight.Bold, fontSize = 40.sp, lineHeight = 48.sp,
            fontFamily = FontFamily.Default,
        ),
        headlineLarge = TextStyle(
            fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 36.sp,
            fontFamily = FontFamily.Default,
        ),
        headlineMedium = TextStyle(
            fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 32.sp,
            fontFamily = FontFamily.Default,
        ),
        titleLarge = TextStyle(
            fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 28.sp,
            fontFamily = FontFamily.Default,
        ),
        // 标题/正文/标签：系统默认。
        titleMedium = TextStyle(
            fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 24.sp,
            fontFamily = FontFamily.Default,
        ),
        titleSmall = TextStyle(
            fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 22.sp,
            fontFamily = FontFamily.Default,
        ),
        bodyLarge = TextStyle(
            fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp,
            fontFamily = FontFamily.Default,
        ),
        bodyMedium = TextStyle(
            fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp,
            fontFamily = FontFamily.Default,
        ),
        bodySmall = TextStyle(
            fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp,
            fontFamily = FontFamily.Default,
        ),
        labelLarge = TextStyle(
            fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp,
            fontFamily = FontFamily.Default,
        ),
        labelMedium = TextStyle(
            fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 18.sp,
            fontFamily = FontFamily.Default,
        ),
        labelSmall = TextStyle(
            fontWeight = FontWeight.Normal, fontSize = 11.sp, lineHeight = 16.sp,
            fontFamily = FontFamily.Default,
        ),
    )

    /** 常用槽位的简写，与 typography 中同名样式一致。 */
    val titleSmall = typography.titleSmall
    /**
     * These shorthands read typography while the object initializes, so they must stay declared
     * below it.
     */
    val bodyMedium = typography.bodyMedium
    val bodySmall = typography.bodySmall
    val labelMedium = typography.labelMedium
    /**
     * At 11sp this is the smallest slot set here.
     */
    val labelSmall = typography.labelSmall

    // ── 数字样式 ────────────────────────────────────────────────────────────────

    /**
     * 超大定宽数字。
     * tnum 让各数字等宽，跳动时不左右抖；系统 Bold。
     */
    val timerNumber = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 56.sp,
        lineHeight = 64.sp,
        fontFeatureSettings = TABULAR_NUMS,
    )

    /**
     * 中等定宽数字。
     */
    val metricNumber = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontFeatureSettings = TABULAR_NUMS,
    )

    /**
     * 次级定宽数字。
     */
    val metricNumberSmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        fontFeatureSettings = TABULAR_NUMS,
    )

    /** 码数字：定宽数字 + 拉开 8sp 字距。 */
    val codeNumber = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 40.sp,
        letterSpacing = 8.sp,
        fontFeatureSettings = TABULAR_NUMS,
    )
}
