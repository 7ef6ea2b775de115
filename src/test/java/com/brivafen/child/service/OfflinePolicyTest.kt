/*
 * These tests check OfflinePolicy.computeStatus and OfflinePolicy.effectiveAppLimits.
 * computeStatus builds a StatusDto from a cached PolicyDto, minutes used and a local date-time,
 * and checks pause, then downtime, then the daily budget and slots. effectiveAppLimits merges flat
 * per-app limits with weekday rules. A fixed Monday at 10:00 makes the weekday and minute-of-day
 * checks repeatable.
 */
package com.brivafen.child.service

import com.brivafen.common.data.remote.dto.AppLimitDto
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.data.remote.dto.DowntimeRangeDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.TimeSlotDto
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflinePolicyTest {
    // 2026-12-14 is a Monday (ISO 1); 10:00 is minute 600.
    private val monday10 = LocalDateTime.of(2026, 12, 14, 10, 0)
    /**
     * Available minutes are limit + bonus − penalty, so 60 + 15 − 20 = 55.
     */
    private val policy = PolicyDto(childUid = "c1", totalDailyLimitMinutes = 60, bonusMinutesToday = 15, penaltyMinutesToday = 20)

    @Test
    fun withoutSlotsOnlyTheDailyBudgetCounts() {
        // With 30.5 minutes used, 55·60 − 30.5·60 = 3300 − 1830 = 1470 seconds remain. The
        // remaining minutes floor 24.5 to 24.
        val open = OfflinePolicy.computeStatus(policy, 30.5, monday10)
        assertFalse(open.locked)
        assertEquals(55, open.totalAvailableMinutes)
        assertEquals(24, open.totalRemainingMinutes)
        assertEquals(1470, open.totalRemainingSeconds)
        assertEquals("2026-12-14", open.date)
        assertEquals(1, open.dayOfWeek)
        // 60 + 15 − 200 is negative, so available clamps to 0 and the status locks on the daily
        // limit.
        val spent = OfflinePolicy.computeStatus(policy.copy(penaltyMinutesToday = 200), 0.0, monday10)
        assertTrue(spent.locked)
        assertEquals(0, spent.totalAvailableMinutes)
        assertEquals("daily_limit_reached", spent.reason)
    }

    @Test
    fun pauseComesBeforeDowntimeAndDowntimeBeforeSlots() {
        // A Monday downtime from 540 to 660 (09:00 to 11:00) covers minute 600.
        val downtime = policy.copy(downtime = listOf(DowntimeRangeDto(dayOfWeek = 1, startMinuteOfDay = 540, endMinuteOfDay = 660)))
        // A pause wins over the downtime it overlaps.
        assertEquals("paused_by_parent", OfflinePolicy.computeStatus(downtime, 0.0, monday10, paused = true).reason)
        val inDowntime = OfflinePolicy.computeStatus(downtime, 0.0, monday10)
        assertTrue(inDowntime.locked && inDowntime.usesDowntime)
        assertEquals("downtime", inDowntime.reason)
        // The range is half-open: its end minute is free again.
        assertFalse(OfflinePolicy.computeStatus(downtime, 0.0, monday10.withHour(11)).locked)
    }

    @Test
    fun slotsDecideOutsideAndInside() {
        // Monday has an evening slot and a noon slot with a 20-minute sub-limit. The Tuesday slot
        // covers 600 but must be ignored on a Monday.
        val slots = policy.copy(
            timeSlots = listOf(
                TimeSlotDto("evening", 1, 1080, 1200),
                TimeSlotDto("noon", 1, 720, 780, subLimitMinutes = 20, hasSubLimit = true),
                TimeSlotDto("tuesday", 2, 600, 700),
            )
        )
        // At minute 600 no Monday slot is open. The next start is noon's 720, the earliest later
        // Monday slot, not Tuesday's 600.
        val outside = OfflinePolicy.computeStatus(slots, 0.0, monday10)
        assertEquals("outside_slot", outside.reason)
        assertEquals(720, outside.nextSlotStartMinuteOfDay)
        // At minute 720 the noon slot is current, and with nothing used its full 20-minute
        // sub-limit remains.
        val inside = OfflinePolicy.computeStatus(slots, 0.0, monday10.withHour(12))
        assertFalse(inside.locked)
        assertEquals("noon", inside.currentSlot?.id)
        assertEquals(20, inside.slotRemainingMinutes)
        // 90 minutes used exceeds the 55-minute budget, so the daily limit wins even inside an
        // open slot.
        val insideSpent = OfflinePolicy.computeStatus(slots, 90.0, monday10.withHour(12))
        assertEquals("daily_limit_reached", insideSpent.reason)
        // At 21:00 (minute 1260) no Monday slot starts later, so there is no next start.
        assertNull(OfflinePolicy.computeStatus(slots, 0.0, monday10.withHour(21)).nextSlotStartMinuteOfDay)
    }

    @Test
    fun todaysStricterRuleOverridesTheFlatLimit() {
        // For weekday 1: a has Monday rules of 20 and 10, the stricter 10 beating its flat 30. b's
        // flat 0 with no rule is left out. c's only rule is for weekday 3, so its flat 45 stays.
        // d's looser Monday rule of 60 leaves its flat 30.
        val limits = OfflinePolicy.effectiveAppLimits(
            flatLimits = mapOf("a" to AppLimitDto(30), "b" to AppLimitDto(0), "c" to AppLimitDto(45), "d" to AppLimitDto(30)),
            rules = mapOf(
                "a" to listOf(AppLimitRuleDto(listOf(1, 2), 20), AppLimitRuleDto(listOf(1), 10)),
                "c" to listOf(AppLimitRuleDto(listOf(3), 5)),
                "d" to listOf(AppLimitRuleDto(listOf(1), 60)),
            ),
            weekday = 1,
        )
        assertEquals(mapOf("a" to 10, "c" to 45, "d" to 30), limits)
    }
}
