/*
 * Describes a single time adjustment entry; only id is required, and kind defaults to "bonus".
 */
package com.brivafen.common.data.remote.dto

data class TimeAdjustmentDto(
    val id: Long,
    val kind: String = "bonus",
    val minutes: Int = 0,
    val extraMinutes: Int = 0,
    val date: String = "",
    val createdAt: String = "",
    val cancelledAt: String? = null,
    val cancelNote: String? = null
)
