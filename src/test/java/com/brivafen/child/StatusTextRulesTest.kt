/*
 * These plain JVM tests pin the exact strings that the shared and child-side helpers produce. The
 * helpers cover durations, padded clock times, countdowns, remaining time, lock reasons and the
 * slot notice. The tests also check the login form's canSubmit rule and the mapping from routes to
 * tabs. Each case uses a boundary value such as zero, a negative number, an exact hour or null.
 */
package com.brivafen.child

import com.brivafen.child.ui.auth.ChildAuthUiState
import com.brivafen.common.util.lockReasonText
import com.brivafen.common.util.minuteOfDayToTime
import com.brivafen.common.util.minutesToText
import com.brivafen.common.util.remainingToText
import com.brivafen.common.util.secondsToCountdown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The time and lock-reason wording the lock page shows, and the login form's canSubmit rule. */
class StatusTextRulesTest {
    @Test
    fun durationsReadInHoursAndMinutes() {
        // 125 minutes splits into 2 hours and 5 minutes. An exact hour drops the minutes part, and
        // a negative input reads as 0 minutes.
        assertEquals("45 分钟", minutesToText(45))
        assertEquals("1 小时", minutesToText(60))
        assertEquals("2 小时 5 分钟", minutesToText(125))
        assertEquals("0 分钟", minutesToText(-3))
        // 90 minutes gives 1 hour 30. Zero minutes in a slot reads as under one minute rather than
        // 0.
        assertEquals("本时段剩余 1 小时 30 分钟", slotRemainingLabel(90))
        assertEquals("本时段剩余不足 1 分钟", slotRemainingLabel(0))
        // A null slot remainder adds nothing to the notification text.
        assertEquals("", slotRemainingNotificationSuffix(null))
    }

    @Test
    fun clockTimesAndCountdownsArePadded() {
        // 485 = 8·60+5 gives 08:05. Likewise 1170 = 19·60+30 gives 19:30.
        assertEquals("08:05", minuteOfDayToTime(485))
        assertEquals("下一个时段 19:30 开始", nextSlotStartText(1170))
        // Under an hour the format is mm:ss. 3725 = 3600+120+5 adds an unpadded hour, giving
        // 1:02:05. Negative seconds clamp to 00:00.
        assertEquals("01:05", secondsToCountdown(65))
        assertEquals("1:02:05", secondsToCountdown(3725))
        assertEquals("00:00", secondsToCountdown(-4))
    }

    @Test
    fun remainingTimePrefersSecondsAndSaysWhenTheDayIsUsedUp() {
        // 119 seconds floors to 1 whole minute.
        assertEquals("1 分钟", remainingToText(totalMinutes = 1, totalSeconds = 119, locked = false))
        // A server that gives no seconds falls back to the minutes.
        assertEquals("3 分钟", remainingToText(totalMinutes = 3, totalSeconds = 0, locked = false))
        // A positive remainder under 60 seconds reads as under one minute. A locked status with
        // nothing left reads as used up.
        assertEquals("不足 1 分钟", remainingToText(totalMinutes = 0, totalSeconds = 40, locked = false))
        assertEquals("已用完", remainingToText(totalMinutes = 0, totalSeconds = 0, locked = true))
    }

    @Test
    fun everyLockReasonHasItsOwnWordingAndTheChildSideOverridesTwo() {
        // All five reasons must give distinct wording, and none may fall back to the generic text
        // that null produces.
        val reasons = listOf("paused_by_parent", "downtime", "daily_limit_reached", "outside_slot", "slot_limit_reached")
        val texts = reasons.map { childLockReasonText(it) }
        assertEquals(reasons.size, texts.toSet().size)
        assertFalse(texts.contains(lockReasonText(null)))
        // downtime keeps the shared wording and paused_by_parent is overridden. On the child side,
        // null falls back to the same generic text as an unknown reason.
        assertEquals(lockReasonText("downtime"), childLockReasonText("downtime"))
        assertEquals("家长已锁定手机", childLockReasonText("paused_by_parent"))
        assertEquals(lockReasonText("whatever"), childLockReasonText(null))
        // Only outside_slot yields a notice. Any other reason gives null.
        assertEquals("现在不在可用时段", outsideSlotNotice("outside_slot"))
        assertNull(outsideSlotNotice("downtime"))
    }

    @Test
    fun canSubmitNeedsANameASixCharacterPasswordAndNoRequestInFlight() {
        // A whitespace-only name fails, a 5-character password fails, and a request in flight
        // disables submit even when both fields are valid.
        assertTrue(ChildAuthUiState(username = "kid", password = "123456").canSubmit)
        assertFalse(ChildAuthUiState(username = " ", password = "123456").canSubmit)
        assertFalse(ChildAuthUiState(username = "kid", password = "12345").canSubmit)
        assertFalse(ChildAuthUiState(username = "kid", password = "123456", loading = true).canSubmit)
    }

    @Test
    fun routesMapToTabsOnlyForTheFourTabPages() {
        // The lock route belongs to the home tab and "inbox" maps to its own tab. A non-tab route
        // and null both give no tab.
        assertEquals(ChildTab.HOME, ChildTab.fromRoute(ChildRoutes.LOCK))
        assertEquals(ChildTab.INBOX, ChildTab.fromRoute("inbox"))
        assertNull(ChildTab.fromRoute(ChildRoutes.ENGLISH))
        assertNull(ChildTab.fromRoute(null))
    }
}
