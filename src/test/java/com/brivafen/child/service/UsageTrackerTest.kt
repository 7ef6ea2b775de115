/*
 * Runs UsageTracker.foregroundMs over events added to Robolectric's shadow UsageStatsManager. It
 * covers an app already in front before the window, a switch with no pause event, a late pause and
 * a paused range. The expected map is the per-package foreground time in the window with the
 * paused time removed.
 */
package com.brivafen.child.service

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * A fixed base puts every event at a whole-minute offset, so each expected total is an exact
     * multiple of min.
     */
    private val t0 = 1_700_000_000_000L
    private val min = 60_000L

    private fun add(atMin: Long, pkg: String, type: Int) =
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setTimeStamp(t0 + atMin * min).setPackage(pkg).setEventType(type).build()
        )

    @Test
    fun foldsForegroundEventsFromTheWindowStartWithoutExcludedRanges() {
        add(-10, "com.late", Event.ACTIVITY_RESUMED) // in front since before the window start
        add(5, "com.late", Event.ACTIVITY_PAUSED)
        add(5, "com.game", Event.ACTIVITY_RESUMED)
        add(20, "com.video", Event.ACTIVITY_RESUMED) // switch without a pause event
        add(25, "com.game", Event.ACTIVITY_PAUSED) // late pause of an app no longer in front
        add(30, "com.video", Event.ACTIVITY_PAUSED)
        add(35, "com.video", Event.ACTIVITY_STOPPED)
        add(40, "com.game", Event.ACTIVITY_RESUMED) // still in front at the end

        // until makes the paused range half-open, so it covers minutes 10 and 11 only.
        val paused = listOf((t0 + 10 * min) until (t0 + 12 * min))
        val usage = UsageTracker(context).foregroundMs(t0, t0 + 50 * min, paused)

        // game is in front from minute 5 to 20, less the 2 paused minutes, which gives 13. It is
        // in front again from 40 to the end at 50, which adds 10, for 23 in all. late counts only
        // from the window start, minutes 0 to 5.
        assertEquals(mapOf("com.late" to 5 * min, "com.game" to 23 * min, "com.video" to 10 * min), usage)
    }
}
