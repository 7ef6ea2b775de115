package com.brivafen.child.ui.english

data class EnglishPlanUi(
    val mode: String,          // "auto" 为自动模式
    val day: Int,              // 当前第几天
    val totalDays: Int,
    val dueAt: String?,        // 截止日期
    val todayIds: Set<Long>    // 今日词条 id
) {
    /**
     * Exact, case-sensitive match: any other mode string, such as "Auto", counts as not auto.
     */
    val isAuto: Boolean get() = mode == ENGLISH_MODE_AUTO
}
