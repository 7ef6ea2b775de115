/*
 * Holds the review screen state, which starts out loading; the word and sentence flags check all
 * cards, while the revealed count checks only the displayed ones.
 */
package com.brivafen.child.ui.english

data class EnglishReviewUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val noRecord: Boolean = false,
    val unitTitle: String = "",
    val submissionStatus: String = "",
    val itemCount: Int = 0,
    val module: String = ENGLISH_MODULE_WORD,
    val cards: List<ReviewCardUi> = emptyList(),
    val displayCards: List<ReviewCardUi> = emptyList(),
    val shuffled: Boolean = false,
    val revealedIds: Set<Long> = emptySet()
) {
    val hasWords: Boolean get() = cards.any { it.module == ENGLISH_MODULE_WORD }
    val hasSentences: Boolean get() = cards.any { it.module == ENGLISH_MODULE_SENTENCE }
    /**
     * Ids in revealedIds whose cards are not in displayCards are not counted.
     */
    val revealedCount: Int get() = displayCards.count { it.id in revealedIds }
}
