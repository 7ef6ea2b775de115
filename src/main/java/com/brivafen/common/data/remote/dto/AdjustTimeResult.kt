/*
 * Result of a time adjustment: the bonus and penalty minutes added, today's bonus, penalty,
 * available, used and remaining totals for the given date, plus a duplicate flag and an optional
 * message and adjustment id.
 */
package com.brivafen.common.data.remote.dto

/**
 * Only the three totals and date have no defaults, so every construction must supply them.
 */
data class AdjustTimeResult(
    val bonusMinutesAdded: Int = 0,
    val penaltyMinutesAdded: Int = 0,
    val bonusMinutesToday: Int = 0,
    val penaltyMinutesToday: Int = 0,
    val totalAvailableToday: Int,
    val totalUsedMinutes: Int,
    val totalRemainingMinutes: Int,
    val date: String,
    val duplicated: Boolean = false,
    val message: String? = null,
    val adjustmentId: Long? = null,
    val requestedMinutes: Int = 0,
    val extraMinutes: Int = 0,
    val appliedMinutes: Int = 0
)
