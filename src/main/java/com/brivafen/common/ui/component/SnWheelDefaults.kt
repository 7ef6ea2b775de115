package com.brivafen.common.ui.component

import androidx.compose.ui.unit.dp

/** 轮子控件的尺寸约定，集中在一处。 */
object SnWheelDefaults {
    /** 单行高度。 */
    val RowHeight = 40.dp

    /** 可见行数：当前行居中，上下各两行。 */
    const val VisibleRows = 5
}
