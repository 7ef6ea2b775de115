/*
 * Carries one review card's numeric id, Chinese and English text, and module label.
 */
package com.brivafen.child.ui.english

data class ReviewCardUi(
    val id: Long,
    val chinese: String,
    val english: String,
    val module: String
)
