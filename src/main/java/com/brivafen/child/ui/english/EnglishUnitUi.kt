/*
 * Summarises one textbook unit for the list, with its counts, mode and whether it was done today.
 */
package com.brivafen.child.ui.english

/**
 * 教材单元的前端数据。
 */
data class EnglishUnitUi(
    val unitId: String,
    val book: String,
    val unitNo: Int,
    val title: String,
    val wordCount: Int,
    val sentenceCount: Int,
    val mode: String,
    val doneToday: Boolean
) {
    val isAutoPlan: Boolean get() = mode == ENGLISH_MODE_AUTO
    val totalCount: Int get() = wordCount + sentenceCount
    /**
     * A blank title, even one of only spaces, falls back to a label built from unitNo.
     */
    val displayTitle: String get() = title.ifBlank { "第 $unitNo 单元" }
}
