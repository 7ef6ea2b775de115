package com.brivafen.child.ui.english

/**
 * 待提交的答题快照：单元、模式、题目列表、听写状态与会话 id。
 */
data class EnglishDraft(
    val unitId: String,
    val unitTitle: String,
    val mode: String,
    val items: List<EnglishItemUi>,
    val state: DictationState,
    val sessionId: Long,
)
