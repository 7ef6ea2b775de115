/*
 * Checks DictationState's navigation and idle timer. It covers clamping of the start index,
 * previous at the first item, finishing after the last item, and stepping back from finished. Tick
 * accumulates idle time until AUTO_ADVANCE_MILLIS moves to the next item, and any move or replay
 * restarts the wait at zero.
 */
package com.brivafen.child.ui.english

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DictationStateTest {
    @Test
    fun stepsMoveWithinTheListFinishAfterTheLastAndReopenIt() {
        // The start index is clamped into 0..count − 1, so 9 with three items becomes 2 and −1
        // becomes 0.
        assertEquals(DictationState(3, 2), newDictation(3, startIndex = 9))
        assertEquals(DictationState(3, 0), newDictation(3, startIndex = -1))
        assertTrue(newDictation(0).finished)
        val first = newDictation(2)
        assertEquals(first, first.previous())
        val last = first.next()
        assertEquals("2/2", last.progressText)
        val done = last.next()
        assertTrue(done.finished)
        assertEquals(done, done.next())
        assertEquals(last, done.previous())
    }

    @Test
    fun twentyIdleSecondsAdvanceAndEveryMoveRestartsTheWait() {
        val waited = newDictation(2).tick(15_000)
        assertEquals(5_000, waited.remainingMillis)
        assertEquals(0L, waited.replay().idleMillis)
        assertEquals(0L, waited.next().previous().idleMillis)
        // 15 s plus 7 s passes the 20 s limit, so the index moves to 1. Idle restarts at 0; the
        // extra 2 s is not carried over.
        val advanced = waited.tick(7_000)
        assertEquals(DictationState(2, 1, false, 0L), advanced)
        assertTrue(advanced.tick(AUTO_ADVANCE_MILLIS).finished)
        assertEquals(advanced, advanced.tick(0))
    }
}
