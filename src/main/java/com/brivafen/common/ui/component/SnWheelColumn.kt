package com.brivafen.common.ui.component

/**
 * 一列轮子的输入：候选文案与当前选中下标。
 * @param looping true = 首尾无限循环；false = 钳住不动
 */
data class SnWheelColumn(
    val items: List<String>,
    val selectedIndex: Int,
    val looping: Boolean = false,
)
