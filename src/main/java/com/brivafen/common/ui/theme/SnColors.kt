package com.brivafen.common.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Snoopy 调色板。品牌命名保留（snoopyWhite / doghouseRed…），值取自纸白与深墨。
 */
object SnColors {
    // ── 基础色 ──────────────────────────────────────────────────────────────────
    val paper = Color(0xFFFFFFFF)
    val ink = Color(0xFF111111)

    // ── 品牌原色（沿用命名）──────────────────────────────────────────────────────
    val snoopyWhite = paper                // 纸白卡面
    val classicBlack = ink                 // 深墨（文字/硬边）
    /**
     * From here on tokens alias one another: doghouseRed, prussianBlue, grassGreen, divider,
     * textPrimary, warning, success, panelBorder and panelShadow all resolve to ink.
     */
    val doghouseRed = classicBlack         // 硬墨轮廓（沿用名 = 深墨）
    /** 按下/扁平阴影：与轮廓同色。 */
    val prussianBlue = doghouseRed
    val woodstockYellow = Color(0xFFE8E8E4)
    val softWaterBlue = Color(0xFFDEDED9)
    val grassGreen = prussianBlue

    // ── 语义 token ──────────────────────────────────────────────────────────────
    /** 页面底色。 */
    val background = Color(0xFFF2F2EF)
    /** 背景渐变起止色。 */
    val backgroundGradientStart = Color(0xFFF8F8F5)
    val backgroundGradientEnd = Color(0xFFEDEDE8)
    /** 倒置面板：深墨底。 */
    val invertedBackground = ink
    val invertedBackgroundSoft = Color(0xFF2B2B2B)
    val inputBackground = snoopyWhite
    val cardBackground = inputBackground
    /** 主操作底色：与主按钮同为深墨。 */
    val actionPrimaryBg = ink
    val divider = grassGreen

    // 文字色。
    val textPrimary = divider               // 标题/正文（深墨）
    /** 次要文字：中灰。 */
    val textSecondary = Color(0xFF565656)
    /** 禁用文字。 */
    val textDisabled = Color(0xFF8E8E8E)
    val textOnDark = cardBackground

    // 语义状态色。
    val warning = textPrimary
    /**
     * success and warning share one colour, so the two states cannot be told apart by colour
     * alone.
     */
    val success = warning
    /** 硬漫画描边色（规范命名）。 */
    val panelBorder = success
    /** 纯色落影（沿用命名）。 */
    val panelShadow = panelBorder
    /** 半调点色：半透明深墨。 */
    val halftone = Color(0x24111111)
    /** 淡底色块。 */
    val wash = Color(0xFFF0F0EC)

    val progressTrack = Color(0xFFE2E2DD)
    /**
     * Alpha 0x1A is 26/255, about 10% black.
     */
    val cardShadow = Color(0x1A000000)

    /** 锁屏全屏幕纱：半透明黑。 */
    val lockScrim = Color(0x14000000)
    /** 图表调色板：墨色由深到浅。 */
    val chartPalette = listOf(
        panelShadow,
        Color(0xFF4A4A4A),
        Color(0xFF7A7A7A),
        Color(0xFFA8A8A5),
    )
}
