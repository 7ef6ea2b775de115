package com.brivafen.common.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Snoopy 间距/圆角/控件尺寸。
 */
object SnDimen {
    // 间距尺度
    val space4 = 4.dp
    /**
     * Later sizes are built from these steps, so changing one moves everything derived from it;
     * space8 also sets borderWidth, borderWidthStrong, panelOffset and halftoneStep.
     */
    val space8 = 8.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space32 = 32.dp
    val space48 = 48.dp

    // 页面 / 组件
    val pageHorizontal = space20              // 20dp
    /** 卡片/控件圆角。 */
    val radiusCard = 12.dp
    val radiusButton = 16.dp
    /**
     * Tied to radiusCard, so changing the card radius also changes inputs.
     */
    val radiusInput = radiusCard              // 12dp
    val radiusBadge = 8.dp
    val buttonHeight = space48 + space4       // 52dp
    val topBarHeight = space20 + space16 + space20  // 56dp
    val bottomBarHeight = space32 + space32         // 64dp
    /** 最小触达 48dp。 */
    val minTouchTarget = space48
    val iconSmall = space16                   // 16dp
    val iconMedium = space24                  // 24dp
    val iconLarge = space32                   // 32dp
    val cardPadding = space16 + space4        // 20dp

    // 环尺寸/描边/落影/半调
    val progressRingSize = space48 + space24  // 72dp
    val progressRingStroke = space8           // 8dp
    val cardElevation = 2.dp                  // 极轻落影
    /** 顶部屋脊三角高度。 */
    val doghouseRoofHeight = space20
    /** 粗边框（面板/卡片轮廓）。 */
    val borderWidth = space8 / 4              // 2dp
    /** 强调描边（选中态）。 */
    val borderWidthStrong = space8 * 3 / 8    // 3dp
    /** 扁平落影的偏移。 */
    val panelOffset = space8 * 3 / 8          // 3dp
    /** 半调点阵：网格步长 + 点径。 */
    val halftoneStep = space8                 // 8dp 网格
    /**
     * Dp division is floating-point: 12dp / 8 gives 1.5dp, not a truncated 1dp.
     */
    val halftoneDot = space12 / 8             // 1.5dp 点径
}
