/*
 * Runs a real GuardianService on Robolectric against a TestBackend that answers /api/child/status
 * with whatever statusJson the test set last. It checks that LockScreen follows GuardianState.
 * While the day is open it shows a countdown and the remaining minutes, and a locked status shows
 * the reason and raises kioskRequestedTick. Field initialisers run in order, so GuardianState is
 * reset and marked bound before the service is created.
 */
package com.brivafen.child.ui.lock

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.brivafen.child.service.GuardianService
import com.brivafen.child.service.GuardianState
import com.brivafen.child.ui.TestBackend
import com.brivafen.child.ui.ok
import com.brivafen.child.ui.showScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The backend's child/status answer: [remainingSeconds] left of a 60-minute day, no time slots. */
fun statusJson(locked: Boolean, reason: String?, remainingSeconds: Int) =
    """{"status":{"date":"2026-03-01","dayOfWeek":7,"minuteOfDay":600,"totalDailyLimitMinutes":60,"bonusMinutesToday":0,""" +
        """"totalAvailableMinutes":60,"totalUsedMinutes":${60 - remainingSeconds / 60},"totalRemainingMinutes":${remainingSeconds / 60},""" +
        """"totalRemainingSeconds":$remainingSeconds,"locked":$locked,"reason":${reason?.let { "\"$it\"" }}},"childUid":"c1","bound":true,""" +
        """"whitelist":[],"blacklist":[],"appLimits":{},"appLimitRules":{}}"""

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Marked volatile because the backend's thread reads status while the test thread replaces it.
     */
    @Volatile private var status = statusJson(false, null, 1500)
    private val backend = TestBackend { r -> if (r.url.encodedPath == "/api/child/status") ok(status) else null }.start()
    init {
        // The device is bound, so the service's own first tick pulls the status; the test changes it only after that.
        GuardianState.status = null
        GuardianState.bound = true
    }
    /**
     * Built after the init block, so the service starts from the reset, bound state.
     */
    private val service = Robolectric.buildService(GuardianService::class.java).create()

    @After
    fun tearDown() {
        // GuardianState outlives the test instance, so its status is cleared for the next test.
        service.destroy()
        backend.stop()
        GuardianState.status = null
    }

    @Test
    fun showsTheCountdownOfAnOpenDayThenTheReasonWhenTheServerLocks() {
        showScreen { LockScreen() }
        compose.waitUntil(10_000) { GuardianState.status != null }
        compose.onNodeWithText("现在可以使用啦").assertExists()
        // 1500 seconds shows as 25:00 and as 25 minutes, since 1500 / 60 = 25.
        compose.onNodeWithText("25:00").assertExists()
        compose.onNodeWithText("剩余可用时间").assertExists()
        compose.onNodeWithText("今日剩余 25 分钟").assertExists()

        // The tick is read before the change, so the check can require exactly one increment.
        val tick = GuardianState.kioskRequestedTick
        status = statusJson(true, "daily_limit_reached", 0)
        // Calls refreshStatus directly instead of waiting for the service's next tick.
        runBlocking { service.get().refreshStatus() }
        compose.onNodeWithText("今天的时长已用完").assertExists()
        compose.onNodeWithText("今日剩余 已用完").assertExists()
        compose.onNodeWithText("25:00").assertDoesNotExist()
        // A newly locked status asks the app to return to this page.
        assertEquals(tick + 1, GuardianState.kioskRequestedTick)
    }
}
