/*
 * Each test first resets the token store and points it at a fresh MockWebServer, then sets one
 * screen as compose content. It types into fields found by label or by current text and clicks
 * buttons. It then waits, either for text on screen or for a callback flag by pumping the main
 * looper. The shared dispatcher records every request as "path body". The tests check those
 * records, the request counts on each server and the token store's saved token, base URL and bound
 * child.
 */
package com.brivafen.child.ui

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.ui.auth.ChildLoginScreen
import com.brivafen.child.ui.bind.BindScreen
import com.brivafen.child.ui.message.MessageTabScreen
import com.brivafen.child.ui.study.StudyTabScreen
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The login, register, server-address, bind and tab screens on the real view models and
 * ServiceLocator, against a MockWebServer that answers like the backend.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // height only: a wider window hangs a text field in a dialog (robolectric#8460)
class ChildEntryScreensTest {
    /**
     * The compose rule is not a rule on its own: it runs inside the RuleChain, so the activity is
     * registered before it launches one.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = MockWebServer()
    /**
     * Appended under a lock because the server dispatches on its own thread.
     */
    private val paths = mutableListOf<String>()
    /**
     * The role that a successful login reports; a test sets it to "parent" before logging in.
     */
    private var loginRole = "child"

    private fun ok(data: String) = MockResponse.Builder().body("""{"success":true,"data":$data}""").build()
    /**
     * A 400 carrying the error text that the screens are expected to show.
     */
    private fun fail(error: String) = MockResponse.Builder().code(400).body("""{"success":false,"error":"$error"}""").build()
    private fun auth(role: String) = ok("""{"token":"t-$role","user":{"uid":"u1","username":"kid","role":"$role"}}""")

    private val backend = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.url.encodedPath
            val body = request.body?.utf8().orEmpty()
            synchronized(paths) { paths += "$path $body" }
            // Login succeeds only when the body holds the quoted string secret1. Bind succeeds
            // only for the code 123456. Any other path fails, and so does the test that reaches
            // it.
            return when (path) {
                "/api/auth/login" -> if ("\"secret1\"" in body) auth(loginRole) else fail("用户名或密码错误")
                "/api/auth/register" -> auth("child")
                "/api/child/bind" ->
                    if ("\"123456\"" in body) ok("""{"childUid":"u1","parentUid":"p1","boundAt":"2024-05-01T08:00:00Z"}""")
                    else fail("邀请码无效，请向家长确认")
                else -> fail("no route $path")
            }
        }
    }

    @Before
    fun setUp() = runBlocking {
        // The session is cleared first so each test starts signed out. The base URL is saved
        // before rebuildNetwork so that the network built next talks to this server.
        server.dispatcher = backend
        server.start()
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        ServiceLocator.tokenStore.clearSession()
        ServiceLocator.tokenStore.saveBaseUrl(server.url("/").toString())
        ServiceLocator.rebuildNetwork()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Matches a field by its text action plus a substring of its text, so a field can be found by
     * its label or by what it already holds.
     */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text, substring = true))

    /** Runs the main looper (view-model coroutines resume there) until [done] holds. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails the test after 10 seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Idling the main looper resumes view-model coroutines, and the frame advance lets
            // compose redraw. The sleep gives the server thread time to answer.
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring = true), timeoutMillis = 10_000)

    private fun changeServer(url: String) {
        // The server button's label shows the current address. The field is found by that address
        // and cleared, then found again by its label to type the new one.
        compose.onNodeWithText("服务器：${server.url("/")}").performClick()
        field(server.url("/").toString()).performTextClearance()
        field("后端地址").performTextInput(url)
        compose.onNodeWithText("保存").performClick()
    }

    private fun fillLogin(password: String) {
        field("你的昵称").performTextClearance()
        // The nickname is typed with spaces around it; the login test finds "username":"kid" in
        // the request, so it is trimmed before sending.
        field("你的昵称").performTextInput(" kid ")
        field("密码").performTextClearance()
        field("密码").performTextInput(password)
    }

    @Test
    fun loginShowsTheServerErrorForAWrongPasswordAndCallsBackOnSuccess() {
        var loggedIn = false
        compose.setContent { ChildLoginScreen(onLoggedIn = { loggedIn = true }) }
        fillLogin("wrong-pw")
        compose.onNodeWithText("登录").performClick()
        waitForText("用户名或密码错误")
        assertFalse(loggedIn)
        fillLogin("secret1")
        compose.onNodeWithText("登录").performClick()
        await { loggedIn }
        assertEquals("t-child", ServiceLocator.tokenStore.currentToken())
        // The last recorded request is the second, successful login.
        assertTrue(paths.last().contains("\"username\":\"kid\""))
    }

    @Test
    fun registeringCreatesAChildAccountNamedAfterTheNickname() {
        var loggedIn = false
        compose.setContent { ChildLoginScreen(onLoggedIn = { loggedIn = true }) }
        compose.onNodeWithText("还没有账号？创建").performClick()
        fillLogin("secret1")
        compose.onNodeWithText("创建账号").performClick()
        await { loggedIn }
        // Registering sends exactly one request and signs in with its answer, with no separate
        // login call.
        val request = paths.single()
        assertTrue(request, request.startsWith("/api/auth/register "))
        assertTrue(request, request.contains("\"role\":\"child\"") && request.contains("\"displayName\":\"kid\""))
    }

    @Test
    fun aParentAccountIsRefusedAndSignedOut() {
        // The server accepts the login but reports a parent role, so the screen must refuse it and
        // drop the saved token.
        loginRole = "parent"
        var loggedIn = false
        compose.setContent { ChildLoginScreen(onLoggedIn = { loggedIn = true }) }
        fillLogin("secret1")
        compose.onNodeWithText("登录").performClick()
        waitForText("这是家长端账号")
        assertFalse(loggedIn)
        assertNull(ServiceLocator.tokenStore.currentToken())
    }

    @Test
    fun savingAServerAddressSendsTheNextLoginThere() {
        val other = MockWebServer().apply { dispatcher = backend; start() }
        val newUrl = other.url("/").toString()
        compose.setContent { ChildLoginScreen(onLoggedIn = {}) }
        // Typed without the trailing slash: the dialog normalizes it.
        changeServer(newUrl.removeSuffix("/"))
        waitForText("服务器：$newUrl")
        assertEquals(newUrl, ServiceLocator.tokenStore.currentBaseUrl())
        fillLogin("secret1")
        compose.onNodeWithText("登录").performClick()
        await { other.requestCount == 1 }
        // The original server sees nothing once the new address is saved.
        assertEquals(0, server.requestCount)
        other.close()
    }

    @Test
    fun bindShowsTheServerErrorUnderTheFieldThenBindsWithAGoodCode() = runBlocking {
        val other = MockWebServer().apply { dispatcher = backend; start() }
        var bound = false
        compose.setContent { BindScreen(onBound = { bound = true }, onLogout = {}) }
        // The bind page's own server dialog points the binding at the other server.
        changeServer(other.url("/").toString())
        waitForText("服务器：${other.url("/")}")
        // Non-digits are dropped, so the field holds 12345. Five digits keep the bind button
        // disabled.
        field("邀请码").performTextInput("12-34 5")
        compose.onNodeWithText("绑定").assertIsNotEnabled()
        // The field is found by its digits and a sixth is added, giving 123459, which the backend
        // rejects.
        field("12345").performTextInput("9")
        compose.onNodeWithText("绑定").performClick()
        waitForText("邀请码无效，请向家长确认")
        field("邀请码无效，请向家长确认").assertExists() // shown under the code field
        assertFalse(bound)
        field("123459").performTextClearance()
        field("邀请码").performTextInput("123456")
        compose.onNodeWithText("绑定").performClick()
        await { bound }
        assertEquals("u1", ServiceLocator.tokenStore.boundChildUid())
        // Both bind attempts reached the other server.
        assertEquals(2, other.requestCount)
        assertEquals(0, server.requestCount)
        other.close()
    }

    @Test
    fun logoutFromTheBindPageClearsTheSession() = runBlocking {
        // A saved session gives logout something to clear.
        ServiceLocator.tokenStore.saveSession("t1", UserDto("u1", "kid", null, "child"))
        var loggedOut = false
        compose.setContent { BindScreen(onBound = {}, onLogout = { loggedOut = true }) }
        compose.onNodeWithText("退出登录").performClick()
        await { loggedOut }
        assertNull(ServiceLocator.tokenStore.currentToken())
    }

    @Test
    fun theStudyAndInboxTabsOpenTheirEntries() {
        val opened = mutableListOf<String>()
        // Compose state, so flipping it in runOnIdle swaps the study tab for the inbox tab.
        var inbox by mutableStateOf(false)
        compose.setContent {
            if (!inbox) StudyTabScreen(onOpenEnglish = { opened += "english" }, onOpenReview = { opened += "review" })
            else MessageTabScreen(onOpenMessages = { opened += "messages" }, onOpenChat = { opened += "chat" })
        }
        compose.onNodeWithText("开始背诵").performClick()
        compose.onNodeWithText("开始复习").performClick()
        assertEquals(listOf("english", "review"), opened)
        compose.runOnIdle { inbox = true }
        compose.onNodeWithText("打开留言").performClick()
        compose.onNodeWithText("开始聊天").performClick()
        assertEquals(listOf("english", "review", "messages", "chat"), opened)
    }
}
