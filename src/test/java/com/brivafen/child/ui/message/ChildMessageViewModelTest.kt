/*
 * Tests ChildMessageViewModel against a TestBackend and a MessageCacheStore in the app's files
 * directory. The backend answers from three queues, and read marks fall back to a default success.
 * The model is built through ViewModelProvider with the model's own factory on a ViewModelStore
 * that the test owns, and tearDown clears that store to end the model before the backend stops.
 * The cases are showing cached messages before the server's, keeping the cache on screen after a
 * failed load, sending a trimmed draft, marking the newest unread parent message read with a
 * retry, and taking a message pushed over the socket. All asynchronous results are awaited through
 * waitFor.
 */
package com.brivafen.child.ui.message

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.ui.TestBackend
import com.brivafen.child.ui.failure
import com.brivafen.child.ui.messageJson
import com.brivafen.child.ui.ok
import com.brivafen.child.ui.waitFor
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.di.ServiceLocator
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChildMessageViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cache = MessageCacheStore(app.filesDir)
    private val store = ViewModelStore()

    /** Answers for GET api/messages, POST api/messages and POST api/messages/read, in order. */
    private val lists = ConcurrentLinkedQueue<MockResponse>()
    private val sends = ConcurrentLinkedQueue<MockResponse>()
    private val reads = ConcurrentLinkedQueue<MockResponse>()
    /**
     * The gate starts open with a count of 0. A test sets a count of 1 to hold GET answers and
     * counts down to release them, which lets it see the cached state while loading.
     */
    @Volatile private var listGate = CountDownLatch(0)
    /**
     * Each request polls its queue once, so a test queues one answer per expected call. An empty
     * queue gives null, and read marks get a default "updated" answer instead.
     */
    private val backend = TestBackend { r ->
        when (r.method + " " + r.url.encodedPath) {
            "GET /api/messages" -> { listGate.await(10, TimeUnit.SECONDS); lists.poll() }
            "POST /api/messages" -> sends.poll()
            "POST /api/messages/read" -> reads.poll() ?: ok("""{"updated":1}""")
            else -> null
        }
    }.start()

    @After
    fun tearDown() {
        store.clear()
        backend.stop()
    }

    private fun list(vararg messages: String) = ok("""{"messages":[${messages.joinToString(",")}]}""")

    private fun msg(id: Long, fromRole: String, body: String, readAt: String? = null) =
        MessageDto(id, if (fromRole == "child") "c1" else "p1", fromRole, body, "2026-03-01T10:00:00Z", readAt)

    /**
     * Every open within a test shares the same store, so ViewModelProvider returns the same model
     * each time.
     */
    private fun open(): ChildMessageViewModel =
        ViewModelProvider(store, ChildMessageViewModel.factory(cache))[ChildMessageViewModel::class.java]

    /**
     * Reads the cache file through the same store, blocking on its suspending load.
     */
    private fun cachedIds() = runBlocking { cache.load().messages.map { it.id } }

    @Test
    fun showsTheCacheFirstThenTheServersMessagesAndCachesThem() {
        // The cache holds ids 1 and 2, and the server's list adds id 3.
        runBlocking { cache.save(listOf(msg(1, "parent", "早", "2026-03-01T10:01:00Z"), msg(2, "child", "早上好"))) }
        listGate = CountDownLatch(1)
        lists += list(messageJson(1, "parent", "早", "2026-03-01T10:01:00Z"), messageJson(2, "child", "早上好"),
            messageJson(3, "child", "我到学校了"))
        val model = open()
        waitFor("the cached messages") { model.uiState.messages.size == 2 }
        // Loading stays true while the gate holds the server's answer.
        assertTrue(model.uiState.loading)
        listGate.countDown()
        waitFor("the server's messages") { !model.uiState.loading }
        assertEquals(listOf(1L, 2L, 3L), model.uiState.messages.map { it.id })
        assertNull(model.uiState.error)
        assertFalse(model.uiState.showingCached)
        val url = backend.requestsTo("GET", "/api/messages").single().url
        // The first load asks for the latest 50 messages.
        assertEquals("true", url.queryParameter("latest"))
        assertEquals("50", url.queryParameter("limit"))
        waitFor("the merged list in the cache file") { cachedIds() == listOf(1L, 2L, 3L) }
        // Nothing of the parent's is unread, so nothing is marked read.
        assertTrue(backend.requestsTo("POST", "/api/messages/read").isEmpty())
    }

    @Test
    fun aFailedLoadKeepsTheCachedMessagesOnScreenWithTheServersError() {
        runBlocking { cache.save(listOf(msg(1, "parent", "早"))) }
        // A 503 whose body carries a message, which the model shows as its error text.
        lists += failure(503, "服务器维护中")
        val model = open()
        waitFor("the failed load") { !model.uiState.loading }
        assertEquals("服务器维护中", model.uiState.error)
        assertTrue(model.uiState.showingCached)
        assertEquals(listOf(1L), model.uiState.messages.map { it.id })
    }

    @Test
    fun sendsTheTrimmedDraftSkipsAnEmptyOneAndKeepsARefusedOne() {
        lists += list()
        val model = open()
        waitFor("the first load") { !model.uiState.loading }
        // A draft of only spaces sends nothing. The answer for the real send is queued only after
        // this, and exactly one POST is expected.
        model.updateDraft("   ")
        model.send()
        sends += ok("""{"message":${messageJson(7, "child", "晚上好")}}""")
        model.updateDraft("  晚上好 ")
        model.send()
        waitFor("the sent message") { model.uiState.messages.isNotEmpty() && !model.uiState.sending }
        val posted = backend.requestsTo("POST", "/api/messages")
        assertEquals(1, posted.size)
        // The draft "  晚上好 " is posted trimmed, and the input is cleared once the send succeeds.
        assertEquals("""{"body":"晚上好"}""", posted.single().body?.utf8())
        assertEquals("", model.uiState.draft)
        waitFor("the sent message in the cache file") { cachedIds() == listOf(7L) }

        // A 400 refusal shows the server's text as sendError, keeps the draft and leaves the list
        // unchanged.
        sends += failure(400, "家长还没有绑定")
        model.updateDraft("再说一句")
        model.send()
        waitFor("the refusal") { model.uiState.sendError != null }
        assertEquals("家长还没有绑定", model.uiState.sendError)
        assertEquals("再说一句", model.uiState.draft)
        assertEquals(listOf(7L), model.uiState.messages.map { it.id })
    }

    @Test
    fun marksTheNewestUnreadParentMessageReadAndRetriesAfterAFailure() {
        // Two identical lists answer the first load and the refresh. Parent messages 1 and 3 are
        // unread, so unreadCount is 2, and the mark asks for lastId 3, the newest parent message.
        repeat(2) { lists += list(messageJson(1, "parent", "在吗"), messageJson(2, "child", "在"), messageJson(3, "parent", "吃饭了")) }
        // Only the first read mark fails, and the retry gets the default success.
        reads += failure(500, "标记失败")
        val model = open()
        waitFor("the failed read mark") { model.uiState.toast != null }
        assertEquals("已读状态没同步成功：标记失败", model.uiState.toast)
        assertEquals(2, model.uiState.unreadCount)
        model.refresh()
        waitFor("the read mark") { model.uiState.readUpToId == 3L }
        assertEquals(0, model.uiState.unreadCount)
        val marks = backend.requestsTo("POST", "/api/messages/read").map { it.body?.utf8() }
        assertEquals(listOf("""{"lastId":3}""", """{"lastId":3}"""), marks)
    }

    @Test
    fun takesAParentsMessagePushedOverTheSocketAndMarksItRead() {
        lists += list(messageJson(1, "child", "我写完作业了"))
        // The socket connects through the shared ServiceLocator and is authenticated before the
        // model opens, so the push can reach the model.
        ServiceLocator.socketManager.connect()
        waitFor("the socket's authentication") { backend.authenticatedToken == "t-child" }
        val model = open()
        waitFor("the first load") { !model.uiState.loading }
        // Pushed parent message 4 is appended after message 1, marked read with lastId 4 and saved
        // to the cache file.
        backend.push("message_new", messageJson(4, "parent", "真棒，早点睡"))
        waitFor("the pushed message") { model.uiState.messages.size == 2 }
        assertEquals("真棒，早点睡", model.uiState.messages.last().body)
        waitFor("the read mark") { model.uiState.readUpToId == 4L }
        assertEquals("""{"lastId":4}""", backend.requestsTo("POST", "/api/messages/read").single().body?.utf8())
        waitFor("the pushed message in the cache file") { cachedIds() == listOf(1L, 4L) }
    }
}
