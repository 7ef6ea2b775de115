/*
 * Walks the self-update flow on the status tab, starting from GuardianState seeded as if a newer
 * release had been found. The first tap finds install permission missing, opens the
 * unknown-sources settings page and reports the problem through updateError. With permission
 * granted, the second tap downloads the release into the cache's updates folder and starts the
 * package installer on a FileProvider URI. The fake backend advertises a digest and size that
 * match the payload it serves. GuardianState is a shared singleton, so tearDown resets every field
 * the test or the flow wrote.
 */
package com.brivafen.child.ui.status

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.service.GuardianState
import com.brivafen.child.ui.TestBackend
import com.brivafen.child.ui.ok
import com.brivafen.child.ui.showScreen
import com.brivafen.child.ui.waitFor
import com.brivafen.common.di.ServiceLocator
import java.io.File
import java.security.MessageDigest
import mockwebserver3.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusTabUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Deterministic payload served as the APK; its size is echoed in sizeBytes.
     */
    private val apk = ByteArray(40_000) { (it % 251).toByte() }
    /**
     * Lowercase hex with two digits per byte, the form expected to match the sha256 field of the
     * release metadata.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    init {
        // Robolectric makes a new Application for every test of one process, while ServiceLocator and
        // FileProvider keep what the first one gave them: the updater is to use this test's app.
        ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        ServiceLocator.init(app)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
    /**
     * Routing ignores the method. The metadata names the download path served by the second
     * branch, and that path's last segment is the cached file name asserted later.
     */
    private val backend = TestBackend { r ->
        when (r.url.encodedPath) {
            "/api/app/latest" -> ok("""{"app":"child","versionCode":2,"versionName":"1.1.0","path":"/files/child-2.apk","sha256":"$sha","sizeBytes":${apk.size}}""")
            "/files/child-2.apk" -> MockResponse.Builder().body(Buffer().write(apk)).build()
            else -> null
        }
    }.start()

    @After
    fun tearDown() {
        backend.stop()
        GuardianState.updateAvailable = false
        GuardianState.latestVersionName = null
        GuardianState.updateError = null
    }

    /**
     * performScrollTo brings the button into the visible part of its scrolling container, since an
     * off-screen node cannot be clicked reliably.
     */
    private fun startUpdate() = compose.onNodeWithText("开始更新（请家长操作）").performScrollTo().performClick()

    @Test
    fun downloadsTheReleaseAsksForTheInstallPermissionThenOpensTheInstaller() {
        // What the guardian service's daily check leaves for a newer release.
        GuardianState.updateAvailable = true
        GuardianState.latestVersionName = "1.1.0"
        // With install requests disallowed, the first attempt must stop at the permission step.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        showScreen { StatusTabScreen(onOpenGuide = {}) }
        compose.onNodeWithText("当前版本 v1.0.0").assertExists()
        compose.onNodeWithText("发现新版本 v1.1.0").assertExists()

        startUpdate()
        // The flow signals the missing permission by setting updateError, which the screen shows
        // as the prompt asserted next.
        waitFor("the install permission prompt") { GuardianState.updateError != null }
        compose.onNodeWithText("请先允许「安装未知应用」，返回后再点一次").assertExists()
        // nextStartedActivity removes the recorded intent, so the queue is empty again before the
        // second attempt and the later wait only sees the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        startUpdate()
        // peekNextStartedActivity waits without consuming; the following line then pops the intent
        // for inspection.
        waitFor("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file is exposed through the fileprovider authority under the updates path, and this
        // is the same file whose bytes are compared next.
        assertEquals("content://com.brivafen.child.fileprovider/updates/child-2.apk", install.data.toString())
        assertArrayEquals(apk, File(app.cacheDir, "updates/child-2.apk").readBytes())
        // A successful run clears the permission error left by the first tap.
        assertNull(GuardianState.updateError)
        // Each tap fetched the metadata anew with app=child, so exactly two such requests are
        // expected.
        assertEquals(listOf("child", "child"), backend.requestsTo("GET", "/api/app/latest").map { it.url.queryParameter("app") })
    }
}
