/*
 * Holds one snapshot of the day's time budget, current slot, pause and lock state as plain
 * immutable values with no logic of its own.
 */
package com.brivafen.common.data.remote.dto

/**
 * Nine fields have no default and must always be passed; the slot, pause and reason fields fall
 * back to null or zero.
 */
data class StatusDto(
    val date: String,
    val dayOfWeek: Int,
    val minuteOfDay: Int,
    val totalDailyLimitMinutes: Int,
    val bonusMinutesToday: Int,
    val penaltyMinutesToday: Int = 0,
    val totalAvailableMinutes: Int,
    val totalUsedMinutes: Int,
    val totalRemainingMinutes: Int,
    val totalRemainingSeconds: Int = 0,

    val usesDowntime: Boolean = false,
    val currentSlot: TimeSlotDto? = null,
    val slotUsedMinutes: Int = 0,
    val slotRemainingMinutes: Int? = null,
    val nextSlotStartMinuteOfDay: Int? = null,

    val locked: Boolean,
    val reason: String? = null,

    val pause: PauseStateDto? = null
)
