/*
 * Drives the message screen against a fake backend under Robolectric. The socket connects and
 * authenticates first, and only then is the screen shown and the existing thread loaded over HTTP.
 * The test types and sends a reply, then checks both the exact JSON posted and the reply's
 * rendering. Finally it pushes a socket event and expects the parent's new message to appear live.
 * The backend is stopped after each test.
 */
package com.brivafen.child.ui.message

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brivafen.child.ui.TestBackend
import com.brivafen.child.ui.messageJson
import com.brivafen.child.ui.ok
import com.brivafen.child.ui.showScreen
import com.brivafen.child.ui.waitFor
import com.brivafen.common.di.ServiceLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Requests are matched on method, a space and the encoded path, so query strings never affect
     * routing and anything unmatched gets null. The GET returns a one-message thread, and the POST
     * answers with the reply saved as message 2.
     */
    private val backend = TestBackend { r ->
        when (r.method + " " + r.url.encodedPath) {
            "GET /api/messages" -> ok("""{"messages":[${messageJson(1, "parent", "放学早点回家")}]}""")
            "POST /api/messages" -> ok("""{"message":${messageJson(2, "child", "好的，马上回")}}""")
            else -> null
        }
    }.start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun sendsTheTypedTextAndShowsAMessagePushedByTheParent() {
        // Connecting and waiting for the child token before the screen exists means the push at
        // the end travels over an already authenticated socket.
        ServiceLocator.socketManager.connect()
        waitFor("the socket's authentication") { backend.authenticatedToken == "t-child" }
        showScreen { MessageScreen(onBack = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("放学早点回家").fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(hasSetTextAction()).performTextInput("好的，马上回")
        compose.onNodeWithText("发送").performClick()
        waitFor("the sent message") { backend.requestsTo("POST", "/api/messages").isNotEmpty() }
        // single() also fails the test if the send tap produced more than one POST.
        assertEquals("""{"body":"好的，马上回"}""", backend.requestsTo("POST", "/api/messages").single().body?.utf8())
        // The draft is cleared once the server's answer is in; the text left is the sent message's.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("0/500").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("好的，马上回").assertExists()

        backend.push("message_new", messageJson(3, "parent", "路上注意安全"))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("路上注意安全").fetchSemanticsNodes().isNotEmpty() }
    }
}
