/*
 * Display model of one dictation entry; isWord compares module against ENGLISH_MODULE_WORD.
 */
package com.brivafen.child.ui.english

/** 一条听写项的 UI 投影。 */
data class EnglishItemUi(
    val id: Long,
    val module: String,
    val english: String,
    val chinese: String,
    val orderNo: Int,
) {
    val isWord: Boolean get() = module == ENGLISH_MODULE_WORD
}
