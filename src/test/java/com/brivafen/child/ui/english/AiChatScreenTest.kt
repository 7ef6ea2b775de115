/*
 * Drives AiChatScreen against a TestBackend whose chat endpoint answers from a queue of canned
 * replies. The view model is swapped through compose state, so one composition can show a fresh
 * visit that reads the saved history file. The tests check what was sent, the error-and-retry
 * flow, and that history survives a reopen and is removed when cleared.
 */
package com.brivafen.child.ui.english

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.ui.TestBackend
import com.brivafen.child.ui.failure
import com.brivafen.child.ui.ok
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import mockwebserver3.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiChatScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The manifest declares no ComponentActivity, so it is registered before the rule starts one.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    /**
     * Replies are consumed in order by chat requests. When the queue is empty, poll returns null
     * and TestBackend answers 404.
     */
    private val replies = ConcurrentLinkedQueue<MockResponse>()
    /**
     * Started as the test instance is built, so each test gets its own server and a child session.
     */
    private val backend = TestBackend { r -> if (r.url.encodedPath == "/api/child/ai/chat") replies.poll() else null }.start()
    /**
     * The file AiChatHistoryStore writes; tests wait on its content or on its deletion.
     */
    private val historyFile = File(app.filesDir, AiChatHistoryStore.FILE_NAME)
    /**
     * Compose state, so the screen recomposes when openChat replaces the model. A null model shows
     * nothing.
     */
    private var model by mutableStateOf<AiChatViewModel?>(null)

    @After
    fun tearDown() = backend.stop()

    /** Opens the chat page as a new visit: a new view model that reads the saved history. */
    private fun openChat() {
        // Set on the main thread; waitForIdle then lets the new view model compose.
        compose.runOnIdle { model = AiChatViewModel(app) }
        compose.waitForIdle()
    }

    private fun startPage() {
        compose.setContent { model?.let { AiChatScreen(onBack = {}, viewModel = it) } }
        openChat()
    }

    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun shows(text: String) = count(text) > 0

    private fun say(text: String) {
        // The screen's only text field.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    private fun waitShows(text: String) = compose.waitUntil(10_000) { shows(text) }

    @Test
    fun sendsTheDraftWithTheConversationAndShowsTheReply() {
        startPage()
        // The reply is queued before sending so the first chat request finds it.
        replies += ok("""{"reply":"  我在呢，今天过得怎么样？ "}""")
        say("  你好 ")
        waitShows("我在呢，今天过得怎么样？")
        val sent = backend.requestsTo("POST", "/api/child/ai/chat").single().body?.utf8()
        // The greeting is local only and is not sent as context; the draft goes trimmed.
        assertEquals("""{"messages":[{"role":"user","content":"你好"}]}""", sent)
        assertEquals("", model!!.uiState.draft)
        // A local greeting, the user's line and the reply.
        assertEquals(listOf("assistant", "user", "assistant"), model!!.uiState.messages.map { it.role })
    }

    @Test
    fun aFailedRequestShowsItsErrorAndRetryAsksAgainWithoutARepeatedRow() {
        startPage()
        // The first request gets a 502 and the retry takes the second, successful reply.
        replies += failure(502, "小跟班暂时不在线")
        replies += ok("""{"reply":"回来啦"}""")
        say("在吗")
        // The shown error is the server's text followed by the screen's retry hint.
        waitShows("小跟班暂时不在线（你说的话还在，点「重试」再发一次）")
        compose.onNodeWithText("重试").performClick()
        waitShows("回来啦")
        assertEquals(0, count("小跟班暂时不在线"))
        val bodies = backend.requestsTo("POST", "/api/child/ai/chat").map { it.body?.utf8() }
        val asked = """{"messages":[{"role":"user","content":"在吗"}]}"""
        // Retry resends the same single user message instead of adding it again.
        assertEquals(listOf(asked, asked), bodies)
        assertEquals(1, model!!.uiState.messages.count { it.isUser })
    }

    @Test
    fun reopeningThePageFindsTheSavedConversation() {
        startPage()
        replies += ok("""{"reply":"记得多喝水"}""")
        say("我口渴")
        waitShows("记得多喝水")
        // Reopening only after the reply is on disk lets the new view model read the full
        // conversation.
        compose.waitUntil(10_000) { historyFile.exists() && historyFile.readText().contains("记得多喝水") }
        openChat()
        waitShows("我口渴")
        assertTrue(shows("记得多喝水"))
        assertEquals(listOf("assistant", "user", "assistant"), model!!.uiState.messages.map { it.role })
    }

    @Test
    fun clearingTheHistoryStartsOverAndDeletesTheSavedConversation() {
        startPage()
        replies += ok("""{"reply":"好呀"}""")
        say("陪我聊聊")
        waitShows("好呀")
        compose.waitUntil(10_000) { historyFile.exists() }
        // The icon opens a confirmation, and the second click confirms it.
        compose.onNodeWithContentDescription("清空聊天记录").performClick()
        compose.onNodeWithText("清空").performClick()
        compose.waitUntil(10_000) { !historyFile.exists() }
        assertEquals(0, count("陪我聊聊"))
        assertTrue(shows("嗨，小雨"))
        // Only the local greeting is left.
        assertEquals(1, model!!.uiState.messages.size)
    }
}
