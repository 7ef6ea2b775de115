/*
 * Pairs a slot identifier with the minutes of usage recorded for it.
 */
package com.brivafen.common.data.remote.dto

data class UsageSlotDto(
    val slotId: String,
    val usedMinutes: Int,
)
