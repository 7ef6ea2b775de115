/*
 * Study plan for one unit, defaulting to day 1 of 3, with today's item ids.
 */
package com.brivafen.common.data.remote.dto

data class EnglishPlanDto(
    val unitId: String,
    val mode: String = "auto",
    val day: Int = 1,
    val totalDays: Int = 3,
    val dueAt: String? = null,
    val todayItemIds: List<Long> = emptyList()
)
