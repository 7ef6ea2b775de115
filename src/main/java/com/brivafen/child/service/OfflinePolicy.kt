package com.brivafen.child.service

import com.brivafen.common.data.remote.dto.AppLimitDto
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.StatusDto
import com.brivafen.common.data.remote.dto.TimeSlotDto
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round

/**
 * **离线兜底**用的纯计算：用缓存的 policy 与今日累计用量，在本地算出 [StatusDto]。
 * 所有依赖（now / 累计用量 / 暂停态）都参数注入。
 */
object OfflinePolicy {

    /**
     * 从缓存的首级 app_limits 与备用 rules 算出**今天生效的每 App 上限**：先放首级，再让
     * [weekday] 当天命中的备用 rule 以**更严者**覆盖（min）。
     *
     * @param weekday ISO[1..7]（同 [TimeSlotDto.dayOfWeek]）。
     */
    fun effectiveAppLimits(
        flatLimits: Map<String, AppLimitDto?>?,
        rules: Map<String, List<AppLimitRuleDto?>?>?,
        weekday: Int,
    ): Map<String, Int> {
        // A package missing here has no per-app limit today. A rule hitting today may give 0, which
        // the block page reads as app_limit_zero.
        val out = mutableMapOf<String, Int>()
        // 首级：每 App 一条、每天；limitMinutes<=0 等同无。
        flatLimits?.forEach { (pkg, dto) ->
            val m = dto?.limitMinutes
            if (m != null && m > 0) out[pkg] = m
        }
        // 备用 rule 覆盖：仅当天命中；多条命中取其 limit 的最小值。
        rules?.forEach { (pkg, list) ->
            val hit = list?.filter { it?.daysOfWeek?.contains(weekday) == true }.orEmpty()
            // The smallest limit among that day's hits applies, unless the flat entry is stricter.
            // The non-null assertion cannot throw because the filter keeps only non-null rules.
            if (hit.isNotEmpty()) out[pkg] = minOf(out[pkg] ?: Int.MAX_VALUE, hit.minOf { it!!.limitMinutes })
        }
        return out
    }

    /** 今天的 ISO weekday（1..7），供 [effectiveAppLimits] 取当天 rule。 */
    fun todayWeekday(): Int = LocalDate.now().dayOfWeek.value

    /**
     * 算离线兜底的 [StatusDto]。判定顺序：
     *
     * - 父端暂停优先：返 `paused_by_parent`。
     * - 命中 downtime：返 `downtime`。
     * - 无时段：只看每日剩余（剩 0 → `daily_limit_reached`）。
     * - 有时段：不在任何时段内 → `outside_slot`（附今天下一个时段的开始分钟）；在时段内且有
     *   sub_limit 时先看时段余量（`slot_limit_reached`），再看每日剩余（`daily_limit_reached`）。
     *
     * @param now 本地时钟时刻。
     * @param totalUsedMinutes 今日总用量。
     * @param paused 父端对本机的暂停态。
     * @param slotUsedMinutes 今日各时段（按时段 id）已用分钟。
     */
    fun computeStatus(
        policy: PolicyDto,
        totalUsedMinutes: Double,
        now: LocalDateTime = LocalDateTime.now(),
        paused: Boolean = false,
        slotUsedMinutes: Map<String, Int> = emptyMap(),
    ): StatusDto {
        val weekday = now.dayOfWeek.value
        val minuteOfDay = now.hour * 60 + now.minute
        // Clamped at zero. For example, 60 + 15 − 20 gives 55, while 30 + 0 − 45 gives 0 rather
        // than −15.
        val dailyLimit = max(0, policy.totalDailyLimitMinutes + policy.bonusMinutesToday - policy.penaltyMinutesToday)
        val used = max(0.0, totalUsedMinutes)
        val dailyRemaining = max(0.0, dailyLimit - used)

        val base = StatusDto(
            date = now.toLocalDate().toString(),
            dayOfWeek = weekday,
            minuteOfDay = minuteOfDay,
            totalDailyLimitMinutes = policy.totalDailyLimitMinutes,
            bonusMinutesToday = policy.bonusMinutesToday,
            penaltyMinutesToday = policy.penaltyMinutesToday,
            totalAvailableMinutes = dailyLimit,
            totalUsedMinutes = floor(used).toInt(),
            totalRemainingMinutes = floor(dailyRemaining).toInt(),
            totalRemainingSeconds = round(dailyRemaining * 60).toInt(),
            usesDowntime = policy.downtime.isNotEmpty(),
            currentSlot = null,
            slotUsedMinutes = 0,
            slotRemainingMinutes = null,
            nextSlotStartMinuteOfDay = null,
            locked = false,
            reason = null,
        )

        val depleted = dailyRemaining <= 0
        fun withReason(reason: String?) = base.copy(
            locked = depleted || reason != null,
            reason = reason ?: if (depleted) "daily_limit_reached" else null,
        )

        // 父端暂停：最高优先级。
        if (paused) return base.copy(locked = true, reason = "paused_by_parent")

        // downtime：命中即暂停，不再看时段与每日上限。
        if (base.usesDowntime && policy.downtime.any {
                // Ranges are half-open. minuteOfDay is at most 1439, so an end of 1440 covers the
                // day's last minute.
                it.dayOfWeek == weekday && minuteOfDay >= it.startMinuteOfDay && minuteOfDay < it.endMinuteOfDay
            }) {
            return base.copy(locked = true, reason = "downtime")
        }

        // 无时段：只按每日剩余判定。
        if (policy.timeSlots.isEmpty()) {
            // With no slot and no downtime, withReason(null) sets locked exactly when the daily
            // budget is used up.
            return withReason(null)
        }

        // If slots overlap, the first one in list order wins.
        val slot = policy.timeSlots.firstOrNull {
            it.dayOfWeek == weekday && minuteOfDay >= it.startMinuteOfDay && minuteOfDay < it.endMinuteOfDay
        }

        if (slot == null) {
            // Only today's slots are considered. The value is null when no slot starts later
            // today.
            val nextStart = policy.timeSlots
                .filter { it.dayOfWeek == weekday }
                .sortedBy { it.startMinuteOfDay }
                .firstOrNull { it.startMinuteOfDay > minuteOfDay }
                ?.startMinuteOfDay
            return base.copy(
                locked = true,
                reason = "outside_slot",
                nextSlotStartMinuteOfDay = nextStart,
            )
        }

        val hasSub = slot.hasSubLimit && slot.subLimitMinutes > 0
        val slotUsed = slotUsedMinutes[slot.id] ?: 0
        val shown = base.copy(
            currentSlot = slot,
            slotUsedMinutes = slotUsed,
            slotRemainingMinutes = if (hasSub) max(0, slot.subLimitMinutes - slotUsed) else null,
        )
        if (hasSub && (shown.slotRemainingMinutes ?: 0) <= 0) {
            return shown.copy(locked = true, reason = "slot_limit_reached")
        }
        // daily 后判：用尽即停，即便在 slot 内且 slot 尚有余量。
        if (depleted) return shown.copy(locked = true, reason = "daily_limit_reached")
        return shown.copy(locked = false, reason = null)
    }
}
