/*
 * Groups one unit with its word and sentence items and an optional plan.
 */
package com.brivafen.common.data.remote.dto

data class EnglishUnitDetailDto(
    val unit: EnglishUnitDto,
    val words: List<EnglishItemDto> = emptyList(),
    val sentences: List<EnglishItemDto> = emptyList(),
    val plan: EnglishPlanDto? = null,
)
