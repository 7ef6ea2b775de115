package com.brivafen.child

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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

/**
 * The start as a user meets it: the manifest's ChildApp, then MainActivity choosing its first page.
 * The app is created lazily, after its server-address setting has been saved at this machine.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(application = ChildApp::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy {
        AppLauncher.seedServerAddress("http://127.0.0.1:9/")
        ApplicationProvider.getApplicationContext<Application>()
    }

    /** A new process: no status and no lock request yet (both live in GuardianState). */
    @Before
    fun setUp() {
        app
        GuardianState.status = null
        GuardianState.kioskRequestedTick = 0
    }

    private fun waitForText(text: String) = waitFor(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFreshInstallOpensOnTheLoginPage() {
        assertTrue(app is ChildApp)
        runBlocking { ServiceLocator.tokenStore.clearSession() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("登录后继续")
            compose.onNodeWithText("首页").assertDoesNotExist()
        }
    }

    @Test
    fun aBoundDeviceOpensOnTheLockPageWithTheServersStatus() {
        val backend = TestBackend { r -> if (r.url.encodedPath == "/api/child/status") ok(statusJson(true, "downtime", 0)) else null }.start()
        runBlocking { ServiceLocator.tokenStore.saveBoundChild("c1") }
        val activity = ActivityScenario.launch(MainActivity::class.java)
        waitForText("首页")
        compose.onNodeWithText("登录后继续").assertDoesNotExist()
        // The system starts the guardian service that the app asked for; it pulls the status shown.
        val started = shadowOf(app).nextStartedService
        assertEquals(GuardianService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(GuardianService::class.java, started).create()
        try {
            waitForText("现在是休息时间")
            compose.onNodeWithText("今日剩余 已用完").assertExists()
        } finally {
            service.destroy()
            activity.close()
            backend.stop()
        }
    }
}
