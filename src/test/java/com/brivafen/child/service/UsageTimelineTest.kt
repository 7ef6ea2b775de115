/*
 * Feeds foreground events through UsageTimeline.applyAll and checks the closed per-package times.
 * It then checks that snapshot adds the still-open slice without changing the state. The second
 * test shows how the window start and exclusion ranges cut time out of a slice.
 */
package com.brivafen.child.service

import com.brivafen.child.service.ForegroundEventType.PAUSED
import com.brivafen.child.service.ForegroundEventType.RESUMED
import org.junit.Assert.assertEquals
import org.junit.Test

class UsageTimelineTest {
    private fun ev(ts: Long, pkg: String, type: ForegroundEventType) = ForegroundEvent(ts, pkg, type)

    @Test
    fun switchesWithoutPauseAndStrayPausesAreCountedRight() {
        val events = listOf(
            ev(100, "a", RESUMED),
            ev(400, "b", RESUMED), // a closed by the switch
            ev(450, "a", PAUSED), // a is not open: ignored
            ev(600, "b", PAUSED),
            ev(700, "a", RESUMED),
        )
        // Trace: a runs from 100 to 400 (300 ms) and b from 400 to 600 (200 ms). a reopens at 700
        // and stays open.
        val state = UsageTimeline.applyAll(UsageTimeline.EMPTY, events, windowStart = 0)
        assertEquals(mapOf("a" to 300L, "b" to 200L), state.closedMs)
        // snapshot adds the open slice up to now, so a gets 300 + (800 − 700) = 400.
        assertEquals(mapOf("a" to 400L, "b" to 200L), UsageTimeline.snapshot(state, now = 800, windowStart = 0))
        // The snapshot does not close the open slice.
        assertEquals("a", state.currentPkg)
    }

    @Test
    fun timeBeforeTheWindowAndInsideExclusionsIsNotCredited() {
        val events = listOf(ev(0, "a", RESUMED), ev(1000, "a", PAUSED))
        // a counts only from the window start, 1000 − 200 = 800. The inclusive range 300..399
        // removes another 100 ms, leaving 700.
        val state = UsageTimeline.applyAll(UsageTimeline.EMPTY, events, windowStart = 200, exclusions = listOf(300L..399L))
        assertEquals(mapOf("a" to 700L), state.closedMs)
        val covered = UsageTimeline.applyAll(UsageTimeline.EMPTY, events, windowStart = 0, exclusions = listOf(0L..2000L))
        // When every millisecond is excluded, the package is left out of the map rather than
        // mapped to zero.
        assertEquals(emptyMap<String, Long>(), UsageTimeline.snapshot(covered, 3000, 0))
    }
}
