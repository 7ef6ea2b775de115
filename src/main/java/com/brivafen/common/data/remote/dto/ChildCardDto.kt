/*
 * Holds one child's screen-time snapshot: identity and binding time, today's used, bonus, penalty
 * and remaining amounts, lock state, current time-slot position and an optional device-health
 * snapshot, with no logic of its own.
 */
package com.brivafen.common.data.remote.dto

/**
 * Fields without defaults must always be supplied; the rest fall back to zero, false or null when
 * omitted. Nothing here ties totalRemainingMinutes to totalRemainingSeconds or the slot fields to
 * one another.
 */
data class ChildCardDto(
    val uid: String,
    val username: String,
    val displayName: String,
    val boundAt: String,
    val todayUsedMinutes: Int,
    val bonusMinutesToday: Int,
    /** 今日罚时分钟；0 = 无。 */
    val penaltyMinutesToday: Int = 0,
    val totalDailyLimitMinutes: Int,
    val totalAvailableMinutes: Int,
    val totalRemainingMinutes: Int,
    /** 今日总剩余（秒）。 */
    val totalRemainingSeconds: Int = 0,
    val locked: Boolean,
    val reason: String? = null,
    /** 今天当前所在的时段；没有时为 null。 */
    val currentSlot: TimeSlotDto? = null,
    /** 当前段内累计用量（分钟）。 */
    val slotUsedMinutes: Int = 0,
    /** 当前段内剩余分钟；没有时为 null。 */
    val slotRemainingMinutes: Int? = null,
    /** 下一段起始 minuteOfDay（无下一段 = null）。 */
    val nextSlotStartMinuteOfDay: Int? = null,
    /** 今天总共有几段。 */
    val timeSlotCount: Int = 0,
    /** 是否从停机保护额度中扣减。 */
    val usesDowntime: Boolean = false,
    val guardReleased: Boolean = false,
    /** 最近的设备健康状态快照；null 表示尚未上报过。 */
    val health: DeviceHealthDto? = null
)
