/*
 * These Robolectric tests open MainActivity inside a lazily created ChildApp and check which first
 * page appears. With no session the login page shows. A bound child gets the lock page, worded
 * from the server's status. An open tab gives way to the lock page when a later status locks. A
 * TestBackend answers child/status from the mutable status field, so a test can change what the
 * server reports partway through. The guardian service that the app asks for is built from its
 * recorded start intent, so the test holds it and can call refreshStatus directly.
 */
package com.brivafen.child

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.service.GuardianService
import com.brivafen.child.service.GuardianState
import com.brivafen.child.ui.TestBackend
import com.brivafen.child.ui.lock.statusJson
import com.brivafen.child.ui.ok
import com.brivafen.child.ui.waitFor
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The start as a user meets it: the manifest's ChildApp, then MainActivity choosing its first page.
 * The app is created lazily, after its server-address setting has been saved at this machine.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(application = ChildApp::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The seed call must come before getApplicationContext, because with lazy loading the
     * application is only built on that first access.
     */
    private val app by lazy {
        AppLauncher.seedServerAddress("http://127.0.0.1:9/")
        ApplicationProvider.getApplicationContext<Application>()
    }
    /**
     * Volatile because the backend's thread reads it while the last test rewrites it. The default
     * is a locked downtime status.
     */
    @Volatile private var status = statusJson(true, "downtime", 0)

    /** A new process: no status and no lock request yet (both live in GuardianState). */
    @Before
    fun setUp() {
        // Evaluating app here builds the application before GuardianState is reset, so the reset
        // is the last write before each test body runs.
        app
        GuardianState.status = null
        GuardianState.kioskRequestedTick = 0
    }

    /**
     * Polls onAllNodesWithText rather than onNodeWithText, because fetching an empty list never
     * fails, while a single-node lookup would fail on zero or several matches.
     */
    private fun waitForText(text: String) = waitFor(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFreshInstallOpensOnTheLoginPage() {
        assertTrue(app is ChildApp)
        // With the session cleared there is no token, so the start must land on the login page.
        runBlocking { ServiceLocator.tokenStore.clearSession() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("登录后继续")
            compose.onNodeWithText("首页").assertDoesNotExist()
        }
    }

    /** A bound device's start against a backend answering child/status with [status]; the service the app asked for runs. */
    private fun startBound(test: (ServiceController<GuardianService>) -> Unit) {
        // The handler reads status when each request arrives, so a later reassignment reaches the
        // next fetch. Every other path gets null.
        val backend = TestBackend { r -> if (r.url.encodedPath == "/api/child/status") ok(status) else null }.start()
        runBlocking { ServiceLocator.tokenStore.saveBoundChild("c1") }
        val activity = ActivityScenario.launch(MainActivity::class.java)
        // The system starts the guardian service that the app asked for; it pulls the status shown.
        val started = shadowOf(app).nextStartedService
        assertEquals(GuardianService::class.java.name, started.component?.className)
        // Only create runs on the service. The test then drives it itself, for example through
        // refreshStatus.
        val service = Robolectric.buildService(GuardianService::class.java, started).create()
        try {
            test(service)
        } finally {
            service.destroy()
            activity.close()
            backend.stop()
        }
    }

    @Test
    fun aBoundDeviceOpensOnTheLockPageWithTheServersStatus() = startBound {
        // The default status is locked with reason downtime and a third value of 0, so the lock
        // page shows the downtime wording and the used-up remaining text.
        waitForText("现在是休息时间")
        compose.onNodeWithText("今日剩余 已用完").assertExists()
        compose.onNodeWithText("登录后继续").assertDoesNotExist()
    }

    @Test
    fun aTabGivesWayToTheLockPageWhenTheServerLocks() {
        // An unlocked status, so the start lands on the home page instead of the lock page.
        status = statusJson(false, null, 1500)
        startBound { service ->
            waitForText("现在可以使用啦")
            compose.onNodeWithText("状态").performClick()
            waitForText("版本与更新")
            // Locking the status and calling refreshStatus directly stands in for a poll. The
            // tab's content must then disappear behind the daily-limit lock page.
            status = statusJson(true, "daily_limit_reached", 0)
            runBlocking { service.get().refreshStatus() }
            waitForText("今天的时长已用完")
            compose.onNodeWithText("版本与更新").assertDoesNotExist()
        }
    }
}
