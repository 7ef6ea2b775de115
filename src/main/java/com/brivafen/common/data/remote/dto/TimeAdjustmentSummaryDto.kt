/*
 * Holds summed adjustment totals; every field has a default, so it can be built with no arguments.
 */
package com.brivafen.common.data.remote.dto

data class TimeAdjustmentSummaryDto(
    val bonusMinutes: Int = 0,
    val penaltyMinutes: Int = 0,
    val effectiveMinutes: Int = 0,
    val entryCount: Int = 0,
    val dailyLimitMinutes: Int = 480
)
