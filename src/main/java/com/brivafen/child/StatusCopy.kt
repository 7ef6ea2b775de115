package com.brivafen.child

import com.brivafen.common.util.lockReasonText
import com.brivafen.common.util.minuteOfDayToTime
import com.brivafen.common.util.minutesToText

fun slotRemainingLabel(slotRemainingMinutes: Int?): String? {
    return when {
        slotRemainingMinutes == null -> null
        // Zero or negative values show the under-one-minute text rather than a zero duration.
        slotRemainingMinutes <= 0 -> "本时段剩余不足 1 分钟"
        else -> "本时段剩余 ${minutesToText(slotRemainingMinutes)}"
    }
}

fun slotRemainingNotificationSuffix(slotRemainingMinutes: Int?): String {
    return when {
        // Empty rather than null when unknown, so callers can append it unconditionally.
        slotRemainingMinutes == null -> ""
        slotRemainingMinutes <= 0 -> " · 本时段剩不足 1 分钟"
        else -> " · 本时段剩 ${minutesToText(slotRemainingMinutes)}"
    }
}

/**
 * Only "outside_slot" yields a notice; null or any other reason gives null.
 */
fun outsideSlotNotice(reason: String?): String? = when (reason) {
    "outside_slot" -> "现在不在可用时段"
    else -> null
}

fun nextSlotStartText(nextSlotStartMinuteOfDay: Int?): String? =
    nextSlotStartMinuteOfDay?.let { "下一个时段 ${minuteOfDayToTime(it)} 开始" }

/** 锁屏原因文案：在通用映射之上补上子端专属口径（强锁 / 本时段用完）。 */
fun childLockReasonText(reason: String?): String = when (reason) {
    "slot_limit_reached" -> "本时段时长已用完"
    "paused_by_parent" -> "家长已锁定手机"
    else -> lockReasonText(reason)
}
