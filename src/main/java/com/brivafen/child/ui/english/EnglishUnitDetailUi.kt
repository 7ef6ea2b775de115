/*
 * Bundles one unit's words, sentences and optional plan; allItems lists words first.
 */
package com.brivafen.child.ui.english

data class EnglishUnitDetailUi(
    val unit: EnglishUnitUi,
    val words: List<EnglishItemUi>,
    val sentences: List<EnglishItemUi>,
    val plan: EnglishPlanUi?
) {
    val allItems: List<EnglishItemUi> get() = words + sentences
}
