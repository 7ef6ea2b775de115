/*
 * Pure formatters for minutes, minute-of-day and second counts as display text; all except
 * minuteOfDayToTime clamp negatives to zero.
 */
package com.brivafen.common.util

/**
 * 时长文案：90 → "1 小时 30 分钟"，60 → "1 小时"，45 → "45 分钟"；0 及负数 → "0 分钟"。
 */
fun minutesToText(minutes: Int): String {
    val m = minutes.coerceAtLeast(0)
    val h = m / 60
    val rest = m % 60
    return when {
        h == 0 -> "$rest 分钟"
        rest == 0 -> "$h 小时"
        else -> "$h 小时 $rest 分钟"
    }
}

/** 一天中的第几分钟 → "HH:mm"，如 480 → "08:00"，1440（一天结束）→ "24:00"。 */
fun minuteOfDayToTime(minuteOfDay: Int): String =
    "%02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60)

/**
 * 今日剩余文案。秒数有值时以秒为准（服务端未给秒时回落到分钟）：
 * 不足一分钟显示"不足 1 分钟"；已无剩余时，锁定显示"已用完"，否则"不足 1 分钟"。
 */
fun remainingToText(totalMinutes: Int, totalSeconds: Int, locked: Boolean): String {
    // totalSeconds is used only when positive: (5, 0, false) gives 300 seconds and shows 5
    // minutes; with nothing left and not locked, the under-a-minute text is shown.
    val secs = if (totalSeconds > 0) totalSeconds else totalMinutes * 60
    return when {
        secs <= 0 && locked -> "已用完"
        secs < 60 -> "不足 1 分钟"
        else -> minutesToText(secs / 60)
    }
}

/** 倒计时：不足一小时 "mm:ss"，否则 "h:mm:ss"；负数按 0。 */
fun secondsToCountdown(seconds: Long): String {
    val s = seconds.coerceAtLeast(0L)
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    // 3725 seconds give 1:02:05, and 125 give 02:05.
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}
