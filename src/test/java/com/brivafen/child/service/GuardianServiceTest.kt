/*
 * These tests run GuardianService under Robolectric against a MockWebServer. The server answers
 * status, policy, heartbeat and latest-app calls and records every path requested. setUp saves the
 * base URL, session and bound child, rebuilds the network, clears the policy cache and resets the
 * shared GuardianState fields, so each test starts from known state. tearDown destroys any running
 * service, closes the server, disconnects the socket and clears the session. The tests cover the
 * online sync, offline status computed from the cached policy, the realtime collectors feeding
 * GuardianState and notifications, and the revive broadcast.
 */
package com.brivafen.child.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.local.PolicyCache
import com.brivafen.common.data.remote.dto.AppLimitDto
import com.brivafen.common.data.remote.dto.BonusTimeEvent
import com.brivafen.common.data.remote.dto.ChildPolicyResponse
import com.brivafen.common.data.remote.dto.ChildStatusResponse
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.StatusDto
import com.brivafen.common.data.remote.dto.TimeSlotDto
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import com.google.gson.Gson
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The guardian service against a test backend that answers the child's calls from [statusNow]. */
@RunWith(RobolectricTestRunner::class)
class GuardianServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val gson = Gson()
    /**
     * The dispatcher thread appends while the test thread reads, hence the copy-on-write list.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * Held so tearDown can destroy the running service. The revive test destroys it early and sets
     * this back to null.
     */
    private var controller: ServiceController<GuardianService>? = null

    /**
     * Volatile because the dispatcher thread reads it while the socket test reassigns it.
     */
    @Volatile
    private var statusNow = status(remaining = 42)

    /**
     * Derives used minutes and remaining seconds from one number. For example, 42 gives 78 minutes
     * used and 2520 seconds left.
     */
    private fun status(remaining: Int, locked: Boolean = false, reason: String? = null) = StatusDto(
        date = "2025-03-01", dayOfWeek = 6, minuteOfDay = 600, totalDailyLimitMinutes = 120, bonusMinutesToday = 0,
        totalAvailableMinutes = 120, totalUsedMinutes = 120 - remaining, totalRemainingMinutes = remaining,
        totalRemainingSeconds = remaining * 60, locked = locked, reason = reason,
    )

    /**
     * A policy for c1 with the given daily limit, whitelisting com.reader and capping com.video at
     * 30 minutes.
     */
    private fun policy(limit: Int) = PolicyDto(
        "c1", limit, whitelist = listOf("com.reader"), appLimits = mapOf("com.video" to AppLimitDto(30)),
    )

    /**
     * Wraps data in the success/data envelope the client parses.
     */
    private fun ok(data: Any) = MockResponse.Builder()
        .body(gson.toJson(mapOf("success" to true, "data" to data))).build()

    @Before
    fun setUp() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                paths.add(path)
                // Any path not listed gets a 404.
                return when (path) {
                    "/api/child/status" -> ok(ChildStatusResponse(statusNow, "c1", true, whitelist = listOf("com.reader")))
                    "/api/child/policy" -> ok(ChildPolicyResponse(policy(120), statusNow))
                    "/api/child/heartbeat" -> ok(mapOf("received" to true))
                    "/api/app/latest" -> ok(mapOf("app" to "child", "versionCode" to 2, "versionName" to "1.0.1", "path" to "/d.apk"))
                    else -> MockResponse.Builder().code(404).build()
                }
            }
        }
        server.start()
        // init comes first because tokenStore and database hang off it. The URL and session are
        // saved before rebuildNetwork, so the rebuilt client points at this server with the
        // session saved.
        ServiceLocator.init(app)
        ServiceLocator.tokenStore.saveBaseUrl(server.url("/").toString())
        ServiceLocator.tokenStore.saveSession("t1", UserDto("c1", "kid", null, "child"))
        ServiceLocator.tokenStore.saveBoundChild("c1")
        ServiceLocator.rebuildNetwork()
        // An empty cache means the first test sees only the policy the service fetched, and the
        // offline test sees only what it inserts.
        ServiceLocator.database.policyDao().clear()
        GuardianState.status = null
        GuardianState.bound = false
        GuardianState.offlineManaging = false
        GuardianState.offlineSinceMs = null
        GuardianState.lastPolicySyncAtMs = null
        GuardianState.updatePause(null)
    }

    @After
    fun tearDown() {
        // Safe-call because the revive test may already have destroyed the service and cleared
        // this.
        controller?.destroy()
        server.close()
        GuardianState.updatePause(null)
        GuardianState.status = null
        GuardianState.guardReleased = false
        // Drops any socket the service opened, so it does not carry into the next test.
        ServiceLocator.socketManager.disconnect()
        runBlocking { ServiceLocator.tokenStore.clearSession() }
    }

    /**
     * startCommand(0, 1) runs onStartCommand with no flags and start id 1 after onCreate. The
     * controller is kept for tearDown.
     */
    private fun startService(): GuardianService =
        Robolectric.buildService(GuardianService::class.java).create().startCommand(0, 1).also { controller = it }.get()

    /**
     * Gives up after 20 s with an IllegalStateException from check, polling every 20 ms.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Looks up a posted notification by id in the shadow NotificationManager, returning null when
     * none is posted.
     */
    private fun posted(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun text(id: Int) = posted(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun title(id: Int) = posted(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun boundDeviceGetsTheServersStatusInStateAndNotificationAndCachesThePolicy() {
        val service = startService()
        // The foreground notification is already set right after start, before any network reply.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Three background results must all arrive: notification text with the server's 42
        // minutes, a policy sync time and a fetched version name.
        waitFor("status, policy and update check") {
            text(NotificationHelper.NOTIFICATION_ID_FOREGROUND)?.startsWith("今天还剩 42 分钟") == true &&
                GuardianState.lastPolicySyncAtMs != null && GuardianState.latestVersionName != null
        }
        assertEquals(42, GuardianState.status?.totalRemainingMinutes)
        assertEquals(listOf("com.reader"), GuardianState.whitelist)
        assertFalse(GuardianState.offlineManaging)
        assertTrue(GuardianState.updateAvailable)
        // The policy endpoint's 120-minute limit is now in the local cache.
        assertEquals(120, runBlocking { ServiceLocator.childRepository.cachedPolicy() }?.policy?.totalDailyLimitMinutes)
        // Waited for separately, since the heartbeat may be sent after the other results.
        waitFor("heartbeat") { "/api/child/heartbeat" in paths }
    }

    @Test
    fun withoutTheServerTheCachedPolicyGivesTheStatusAndAPauseWindowLocksIt() = runBlocking {
        // A cached 90-minute policy, then a closed server, so every call fails and the service
        // must fall back to the cache.
        ServiceLocator.database.policyDao().put(PolicyCache("c1", gson.toJson(ChildPolicyResponse(policy(90), statusNow))))
        server.close()
        val service = startService()
        waitFor("offline status") { GuardianState.status != null }
        assertTrue(GuardianState.offlineManaging)
        assertFalse(GuardianState.localPolicyMissing)
        assertNotNull(GuardianState.offlineReason)
        // Remaining equals the cached policy's 90 minutes rather than the server's 42.
        assertEquals(90, GuardianState.status?.totalRemainingMinutes)
        // The cached com.video limit of 30 is flattened to a plain minute count.
        assertEquals(mapOf("com.video" to 30), GuardianState.effectiveAppLimits)
        waitFor("offline notification") { text(NotificationHelper.NOTIFICATION_ID_FOREGROUND)?.contains("离线") == true }

        // Inside a slot whose 10-minute sub-limit today's recorded slot usage has passed.
        val today = LocalDate.now()
        // One slot covering minutes 0 to 1440 on today's ISO weekday, with a 10-minute sub-limit.
        val slot = TimeSlotDto("all-day", today.dayOfWeek.value, 0, 1440, subLimitMinutes = 10, hasSubLimit = true)
        ServiceLocator.database.policyDao().put(
            PolicyCache("c1", gson.toJson(ChildPolicyResponse(policy(90).copy(timeSlots = listOf(slot)), statusNow)))
        )
        // 15 recorded minutes in that slot exceed its 10, so the next refresh must lock with
        // slot_limit_reached and 0 left.
        ServiceLocator.usageRepository.saveDay(today.toString(), emptyMap(), mapOf("all-day" to 15))
        // refreshStatus is called directly, which is why the test body runs inside runBlocking.
        service.refreshStatus()
        assertEquals("slot_limit_reached", GuardianState.status?.reason)
        assertEquals(0, GuardianState.status?.slotRemainingMinutes)

        // A pause window that began a second ago outranks the slot limit on the next refresh.
        PauseWindows(app).markPaused(System.currentTimeMillis() - 1_000, null)
        service.refreshStatus()
        assertEquals("paused_by_parent", GuardianState.status?.reason)
        assertTrue(GuardianState.status!!.locked)
    }

    @Test
    fun socketPushesReachGuardianStateAndTheNotifications() = runBlocking {
        val service = startService()
        // The first status must be in before the pushes, or a late fetch could overwrite what they
        // set.
        waitFor("first status") { GuardianState.status?.totalRemainingMinutes == 42 }
        val scope = CoroutineScope(Dispatchers.IO)
        val alert = NotificationHelper.NOTIFICATION_ID_ALERT

        // statusNow is set to match the event, so any status fetch the event triggers also reports
        // 57.
        statusNow = status(remaining = 57)
        ObserveRealtimeBonusCollector(service).emit(BonusTimeEvent(bonusMinutesAdded = 15, totalAvailableToday = 135, totalRemainingMinutes = 57))
        assertEquals(15, GuardianState.bonusJustAdded)
        assertEquals(57, GuardianState.status?.totalRemainingMinutes)
        // The alert joins the added 15 minutes with the 57 left.
        assertEquals("+15 分钟，今天还有 57 分钟", text(alert))

        // Leading space and the trailing newline are trimmed from the text in both the preview and
        // the message notification.
        ObserveRealtimeMessageCollector(scope, service).emit(MessageDto(1, "p1", "parent", " 早点睡\n", "2025-03-01T10:00:00Z"))
        assertEquals(GuardianState.ParentMessagePreview(1, "早点睡"), GuardianState.lastParentMessage)
        assertEquals(1L, GuardianState.lastIncomingMessageId)
        assertEquals("早点睡", text(NotificationHelper.NOTIFICATION_ID_MESSAGE))

        val tick = GuardianState.kioskRequestedTick
        // A pause push sets paused and bumps the lock request tick by exactly one. The foreground
        // text switches to the parent-locked wording.
        ObserveRealtimePauseStateCollector(scope, service).emit(PauseStateDto(paused = true, pauseRemainingSeconds = -1))
        assertTrue(GuardianState.paused)
        assertEquals(tick + 1, GuardianState.kioskRequestedTick)
        assertEquals("家长已锁定手机", text(NotificationHelper.NOTIFICATION_ID_FOREGROUND))

        // A guard release push sets guardReleased and posts an alert with its own title.
        ObserveRealtimeGuardReleaseCollector(service).emit(Unit)
        assertTrue(GuardianState.guardReleased)
        assertEquals("家长已解除守护", title(alert))
    }

    @Test
    fun reviveBroadcastRestartsAStoppedServiceAndAsksARunningOneForAHeartbeat() {
        shadowOf(app).clearStartedServices() // the list then holds only the starts made below
        startService()
        // After destroy, isRunning must report false, so the revive path has to restart the
        // service.
        controller!!.destroy()
        controller = null
        assertFalse(GuardianService.isRunning())
        // Limited to this app's package. Idling the main looper delivers it to the receiver.
        val revive = Intent(KeepAliveScheduler.ACTION_REVIVE).setPackage(app.packageName)
        app.sendBroadcast(revive)
        shadowOf(Looper.getMainLooper()).idle()
        val restarted = shadowOf(app).nextStartedService
        assertEquals(GuardianService::class.java.name, restarted.component?.className)
        // The restart intent carries no action.
        assertEquals(null, restarted.action)

        // With the service running again, the same broadcast asks for a heartbeat instead of a
        // restart.
        startService()
        app.sendBroadcast(revive)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.brivafen.child.action.HEARTBEAT", shadowOf(app).nextStartedService.action)
    }
}
