package com.brivafen.common.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Snoopy 调色板。品牌命名保留（SnoopyWhite / DoghouseRed…），值取自纸白与深墨。
 */
object SnColors {
    // ── 基础色 ──────────────────────────────────────────────────────────────────
    val Paper = Color(0xFFFFFFFF)
    /**
     * InvertedBackground repeats this value as a literal, so editing Ink does not change it.
     */
    val Ink = Color(0xFF111111)

    // ── 品牌原色（沿用命名）──────────────────────────────────────────────────────
    val SnoopyWhite = Paper                // 纸白卡面
    val ClassicBlack = Ink                 // 深墨（文字/硬边）
    /**
     * From here on tokens alias one another: DoghouseRed, PrussianBlue, GrassGreen, Divider,
     * TextPrimary, Warning, Success, PanelBorder and PanelShadow all resolve to Ink.
     */
    val DoghouseRed = ClassicBlack         // 硬墨轮廓（沿用名 = 深墨）
    /** 按下/扁平阴影：与轮廓同色。 */
    val PrussianBlue = DoghouseRed
    val WoodstockYellow = Color(0xFFE8E8E4)
    val SoftWaterBlue = Color(0xFFDEDED9)
    val GrassGreen = PrussianBlue

    // ── 语义 token ──────────────────────────────────────────────────────────────
    /** 页面底色。 */
    val Background = Color(0xFFF2F2EF)
    /** 背景渐变起止色。 */
    val BackgroundGradientStart = Color(0xFFF8F8F5)
    val BackgroundGradientEnd = Color(0xFFEDEDE8)
    /** 倒置面板：深墨底。 */
    val InvertedBackground = Color(0xFF111111)
    val InvertedBackgroundSoft = Color(0xFF2B2B2B)
    val InputBackground = SnoopyWhite
    val CardBackground = InputBackground
    val Divider = GrassGreen

    // 文字色。
    val TextPrimary = Divider               // 标题/正文（深墨）
    /** 次要文字：中灰。 */
    val TextSecondary = Color(0xFF565656)
    /** 禁用文字。 */
    val TextDisabled = Color(0xFF8E8E8E)
    val TextOnDark = CardBackground

    // 语义状态色。
    val Warning = TextPrimary
    /**
     * Success and Warning share one colour, so the two states cannot be told apart by colour
     * alone.
     */
    val Success = Warning
    /** 硬漫画描边色（规范命名）。 */
    val PanelBorder = Success
    /** 纯色落影（沿用命名）。 */
    val PanelShadow = PanelBorder
    /** 半调点色：半透明深墨。 */
    val Halftone = Color(0x24111111)
    /** 淡底色块。 */
    val Wash = Color(0xFFF0F0EC)

    val ProgressTrack = Color(0xFFE2E2DD)
    /**
     * Alpha 0x1A is 26/255, about 10% black.
     */
    val CardShadow = Color(0x1A000000)

    /** 锁屏全屏幕纱：半透明黑。 */
    val LockScrim = Color(0x14000000)
    /** 图表调色板：墨色由深到浅。 */
    val ChartPalette = listOf(
        PanelShadow,
        Color(0xFF4A4A4A),
        Color(0xFF7A7A7A),
        Color(0xFFA8A8A5),
    )
}
