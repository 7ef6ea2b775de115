/*
 * Holds a child's time-limit policy: the daily limit, per-app limits and rules, lists, downtime
 * ranges and pause state; only childUid and totalDailyLimitMinutes lack constructor defaults.
 */
package com.brivafen.common.data.remote.dto

data class PolicyDto(
    val childUid: String,
    val totalDailyLimitMinutes: Int,
    val bonusMinutesToday: Int = 0,
    val penaltyMinutesToday: Int = 0,
    val timeSlots: List<TimeSlotDto> = emptyList(),
    val appLimits: Map<String, AppLimitDto> = emptyMap(),
    val appLimitRules: Map<String, List<AppLimitRuleDto>> = emptyMap(),
    val blacklist: List<String> = emptyList(),
    val whitelist: List<String> = emptyList(),
    val downtime: List<DowntimeRangeDto> = emptyList(),
    val updatedAt: String? = null,
    val pause: PauseStateDto? = null,
)
