/*
 * These tests check the order of checks in BlockPolicy.evaluate through decide. decide fixes every
 * input except the package, the status and the pause flag. The fixed inputs put com.reader on both
 * lists, give com.video usage exactly at its limit and com.chat usage 1 ms below it. com.camera is
 * temporarily allowed.
 */
package com.brivafen.child.service

import com.brivafen.child.childLockReasonText
import com.brivafen.child.nextSlotStartText
import com.brivafen.common.data.remote.dto.StatusDto
import org.junit.Assert.assertEquals
import org.junit.Test

class BlockPolicyTest {
    private fun status(locked: Boolean, reason: String? = null, nextSlot: Int? = null) = StatusDto(
        date = "2025-03-01", dayOfWeek = 6, minuteOfDay = 600, totalDailyLimitMinutes = 60, bonusMinutesToday = 0,
        totalAvailableMinutes = 60, totalUsedMinutes = 0, totalRemainingMinutes = 60,
        nextSlotStartMinuteOfDay = nextSlot, locked = locked, reason = reason,
    )

    /**
     * The three positional arguments are the own package, the launcher and an always-allowed set.
     * Usage is in milliseconds against minute limits: 30·60000 ms meets com.video's 30 and blocks,
     * while com.chat at 1 ms less passes.
     */
    private fun decide(pkg: String, status: StatusDto? = status(false), paused: Boolean = false) = BlockPolicy.evaluate(
        pkg, "com.brivafen.child", "com.launcher", setOf("com.android.documentsui"),
        whitelist = listOf("com.reader"), blacklist = listOf("com.game", "com.reader"),
        appLimits = mapOf("com.video" to 30, "com.chat" to 30, "com.zero" to 0),
        usageMs = mapOf("com.video" to 30 * 60_000L, "com.chat" to 30 * 60_000L - 1),
        status = status, paused = paused, temporarilyAllowed = setOf("com.camera"),
    )

    @Test
    fun selfLauncherAlwaysAllowedWhitelistedAndTemporarilyAllowedPassEvenWhenLocked() {
        val locked = status(true, "daily_limit_reached")
        // Each exempt package passes even with a locked status and a pause, including com.reader
        // despite also being blacklisted.
        for (pkg in listOf("com.brivafen.child", "com.launcher", "com.android.documentsui", "com.reader", "com.camera")) {
            assertEquals(pkg, BlockDecision.Allow, decide(pkg, locked, paused = true))
        }
    }

    @Test
    fun blacklistAndAppLimitBlockWhileUnlockedAndOtherAppsPass() {
        // With no pause and an unlocked status, the blacklist, a reached limit and a zero limit
        // each carry their own reason. A null status alone blocks nothing.
        assertEquals("blacklist", (decide("com.game") as BlockDecision.Block).reason)
        assertEquals("app_limit_reached", (decide("com.video") as BlockDecision.Block).reason)
        assertEquals("app_limit_zero", (decide("com.zero") as BlockDecision.Block).reason)
        assertEquals(BlockDecision.Allow, decide("com.chat"))
        assertEquals(BlockDecision.Allow, decide("com.other", status = null))
    }

    @Test
    fun aLockedStatusOrAPauseBlocksEveryOtherAppWithItsReason() {
        // A locked outside_slot status blocks other apps with the child-side wording and the
        // next-slot text for 1080, which is 18:00, as the third value.
        val outside = decide("com.other", status(true, "outside_slot", nextSlot = 1080))
        assertEquals(
            BlockDecision.Block("outside_slot", childLockReasonText("outside_slot"), nextSlotStartText(1080)!!),
            outside,
        )
        // A pause with no status still blocks, using the pause_locked reason.
        val paused = decide("com.other", status = null, paused = true) as BlockDecision.Block
        assertEquals("pause_locked" to childLockReasonText("pause_locked"), paused.reason to paused.title)
    }
}
