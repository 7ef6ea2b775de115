/*
 * Checks that PauseWindows merges overlapping pause marks, reports an open window up to the time
 * passed to ranges, closes it at resume, and keeps its ranges for a new instance built on the same
 * application context.
 */
package com.brivafen.child.service

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PauseWindowsTest {
    private val t0 = System.currentTimeMillis()

    @Test
    fun pausesExtendWhileActiveAndResumeClosesThem() {
        val windows = PauseWindows(ApplicationProvider.getApplicationContext())
        windows.markPaused(t0, t0 + 1000)
        windows.markPaused(t0 + 500, t0 + 800) // still active: the later end stays
        assertEquals(listOf(t0 until t0 + 1000), windows.ranges(t0 + 5000))
        windows.markPaused(t0 + 2000, null) // not contiguous: a new, open window
        // The open window from t0 + 2000 has no end yet, so ranges reports it only up to the now
        // it is given, t0 + 2500.
        assertEquals(listOf(t0 until t0 + 1000, t0 + 2000 until t0 + 2500), windows.ranges(t0 + 2500))
        windows.markResumed(t0 + 3000)
        // A new instance reads the same ledger.
        val reread = PauseWindows(ApplicationProvider.getApplicationContext())
        assertEquals(listOf(t0 until t0 + 1000, t0 + 2000 until t0 + 3000), reread.ranges(t0 + 9000))
    }
}
