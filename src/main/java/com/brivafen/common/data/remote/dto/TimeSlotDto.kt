/*
 * Weekly time slot: a day, start and end minutes, optional sub-limit.
 */
package com.brivafen.common.data.remote.dto

data class TimeSlotDto(
    val id: String,
    val dayOfWeek: Int,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val subLimitMinutes: Int = 0,
    val hasSubLimit: Boolean = false,
)
