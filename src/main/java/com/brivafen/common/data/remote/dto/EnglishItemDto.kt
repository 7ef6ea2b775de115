package com.brivafen.common.data.remote.dto

/** 英语学习内容条目 DTO。 */
data class EnglishItemDto(
    val id: Long,
    val unitId: String,
    val module: String,
    val english: String,
    val chinese: String,
    val orderNo: Int = 0
)
