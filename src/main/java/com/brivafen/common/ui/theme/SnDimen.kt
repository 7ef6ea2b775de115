package com.brivafen.common.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Snoopy 间距/圆角/控件尺寸。
 */
object SnDimen {
    // 间距尺度
    val Space4 = 4.dp
    /**
     * Later sizes are built from these steps, so changing one moves everything derived from it;
     * Space8 also sets BorderWidth, BorderWidthStrong, PanelOffset and HalftoneStep.
     */
    val Space8 = 8.dp
    val Space12 = 12.dp
    val Space16 = 16.dp
    val Space20 = 20.dp
    val Space24 = 24.dp
    val Space32 = 32.dp
    val Space48 = 48.dp

    // 页面 / 组件
    val PageHorizontal = Space20              // 20dp
    /** 卡片/控件圆角。 */
    val RadiusCard = 12.dp
    val RadiusButton = 16.dp
    /**
     * Tied to RadiusCard, so changing the card radius also changes inputs.
     */
    val RadiusInput = RadiusCard              // 12dp
    val RadiusBadge = 8.dp
    val ButtonHeight = Space48 + Space4       // 52dp
    val TopBarHeight = Space20 + Space16 + Space20  // 56dp
    val BottomBarHeight = Space32 + Space32         // 64dp
    /** 最小触达 48dp。 */
    val MinTouchTarget = Space48
    val IconSmall = Space16                   // 16dp
    val IconMedium = Space24                  // 24dp
    val IconLarge = Space32                   // 32dp
    val CardPadding = Space16 + Space4        // 20dp

    // 环尺寸/描边/落影/半调
    val ProgressRingSize = Space48 + Space24  // 72dp
    val ProgressRingStroke = Space8           // 8dp
    val CardElevation = 2.dp                  // 极轻落影
    /** 顶部屋脊三角高度。 */
    val DoghouseRoofHeight = Space20
    /** 粗边框（面板/卡片轮廓）。 */
    val BorderWidth = Space8 / 4              // 2dp
    /** 强调描边（选中态）。 */
    val BorderWidthStrong = Space8 * 3 / 8    // 3dp
    /** 扁平落影的偏移。 */
    val PanelOffset = Space8 * 3 / 8          // 3dp
    /** 半调点阵：网格步长 + 点径。 */
    val HalftoneStep = Space8                 // 8dp 网格
    /**
     * Dp division is floating-point: 12dp / 8 gives 1.5dp, not a truncated 1dp.
     */
    val HalftoneDot = Space12 / 8             // 1.5dp 点径
}
