/*
 * Holds the English recitation screen's whole state as one immutable value, covering the unit
 * list, unit detail, item selection, dictation, photo and submission. The derived properties
 * compute the selection count, the selected items and whether starting is allowed from the stored
 * fields.
 */
package com.brivafen.child.ui.english

/**
 * 英语背诵页面的界面状态。
 */
data class EnglishUiState(
    val step: EnglishStep = EnglishStep.Units,
    val unitsLoading: Boolean = false,
    val units: List<EnglishUnitUi> = emptyList(),
    val unitsError: String? = null,
    val resumable: EnglishDraft? = null,
    val detailLoading: Boolean = false,
    val unitId: String? = null,
    val detail: EnglishUnitDetailUi? = null,
    val detailError: String? = null,
    val mode: String = ENGLISH_MODE_AUTO,
    val selectedIds: Set<Long> = emptySet(),
    val modeSyncError: String? = null,
    val notice: String? = null,
    val starting: Boolean = false,
    val startError: String? = null,
    val sessionId: Long? = null,
    val dictationItems: List<EnglishItemUi> = emptyList(),
    val dictation: DictationState? = null,
    val photo: EnglishPhotoUi = EnglishPhotoUi(),
    val submission: EnglishSubmissionUi? = null
) {
    val selectedCount: Int get() = selectedIds.size

    val selectedItems: List<EnglishItemUi>
        get() {
            // Items keep the detail's order, with words before sentences, not the order they were
            // selected in. The result is empty while detail is null, and any selected id with no
            // matching item is dropped.
            val items = detail?.allItems ?: return emptyList()
            return items.filter { it.id in selectedIds }
        }

    /**
     * Starting is refused while a start is already in progress, even if items are selected.
     */
    val canStart: Boolean get() = selectedIds.isNotEmpty() && !starting
}
