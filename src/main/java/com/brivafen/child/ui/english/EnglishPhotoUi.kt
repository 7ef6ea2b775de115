/*
 * Holds one photo's upload state and derives a readable file size for display.
 */
package com.brivafen.child.ui.english

data class EnglishPhotoUi(
    val path: String? = null,
    val sizeBytes: Long = 0,
    val uploading: Boolean = false,
    val done: Boolean = false,
    val error: String? = null
) {
    val hasPhoto: Boolean get() = !path.isNullOrBlank()
    val sizeText: String get() = when {
        sizeBytes <= 0 -> ""
        // Integer division floors, so 500 bytes gives 0, which is shown as 1 KB.
        sizeBytes < 1024 * 1024 -> "${(sizeBytes / 1024).coerceAtLeast(1)} KB"
        else -> "%.1f MB".format(sizeBytes / 1024.0 / 1024.0)
    }
}
