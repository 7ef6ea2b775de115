/*
 * These tests feed window-change events to the accessibility service. A blocked app must be sent
 * home with MainActivity opened on its lock page, and the reason must be recorded in
 * GuardianState, which LockScreen reads. The lists, limits and status are set in GuardianState
 * before the service is built. They are restored in finally because that state is shared with
 * other tests.
 */
package com.brivafen.child.service

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.MainActivity
import com.brivafen.child.ui.lock.LockScreen
import com.brivafen.child.ui.showScreen
import com.brivafen.common.data.remote.dto.StatusDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppWatchAccessibilityServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds the window-state event the service reacts to, carrying only a package name.
     */
    private fun windowOf(pkg: String) =
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }

    @Test
    fun aBlockedAppIsSentHomeBehindTheLockPageThatSaysWhyAndAWhitelistedAppPasses() {
        // No pause, and an unlocked status with 60 minutes left, so only the lists and per-app
        // limits decide.
        GuardianState.updatePause(null)
        GuardianState.status = StatusDto(
            date = "2025-03-01", dayOfWeek = 6, minuteOfDay = 600, totalDailyLimitMinutes = 60, bonusMinutesToday = 0,
            totalAvailableMinutes = 60, totalUsedMinutes = 0, totalRemainingMinutes = 60, locked = false,
        )
        GuardianState.blacklist = listOf("com.game")
        GuardianState.whitelist = listOf("com.reader")
        GuardianState.effectiveAppLimits = mapOf("com.zero" to 0)
        val controller = Robolectric.buildService(AppWatchAccessibilityService::class.java).create()
        val service = controller.get()
        // The service controller only calls onCreate. onServiceConnected is protected, so
        // reflection runs the service's connection setup.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        try {
            service.onAccessibilityEvent(windowOf("com.game"))
            // Exactly one home action is recorded for the blacklisted app.
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
            // The lock page is opened as MainActivity with the show_lock extra set to true.
            val lock = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, lock.component?.className)
            assertTrue(lock.getBooleanExtra("show_lock", false))
            assertTrue(GuardianState.blocking)
            assertEquals("com.game", GuardianState.lastBlockedApp)
            // The label comes from the package's last segment, here game from com.game, followed
            // by the blacklist explanation.
            showScreen { LockScreen() }
            compose.onNodeWithText("「game」现在不能用").assertExists()
            compose.onNodeWithText("家长把它设成了不可使用，去玩点别的吧～").assertExists()

            // A per-app limit of 0 blocks with different wording, and the LockScreen already
            // composed picks it up from GuardianState.
            service.onAccessibilityEvent(windowOf("com.zero"))
            compose.onNodeWithText("家长设置了今天不能使用它").assertExists()

            // The whitelisted app clears the block state and adds no home action. That leaves 2,
            // one each for com.game and com.zero.
            service.onAccessibilityEvent(windowOf("com.reader"))
            assertFalse(GuardianState.blocking)
            assertNull(GuardianState.lastBlockedApp)
            assertEquals(2, shadowOf(service).globalActionsPerformed.size)
        } finally {
            // Resets the shared GuardianState fields this test set, so later tests start empty.
            controller.destroy()
            GuardianState.status = null
            GuardianState.blacklist = emptyList()
            GuardianState.whitelist = emptyList()
            GuardianState.effectiveAppLimits = emptyMap()
        }
    }
}
