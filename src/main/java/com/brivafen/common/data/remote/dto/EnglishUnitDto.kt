package com.brivafen.common.data.remote.dto

/** 单元列表。 */
data class EnglishUnitDto(
    val unitId: String,
    val book: String,
    val unitNo: Int,
    val title: String,
    val wordCount: Int = 0,
    val sentenceCount: Int = 0,
    val mode: String = "auto",
    val doneToday: Boolean = false,
)
