/*
 * One weekly downtime span: a weekday with start and end minutes.
 */
package com.brivafen.common.data.remote.dto

data class DowntimeRangeDto(
    val id: String? = null,
    val dayOfWeek: Int,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int
)
