/*
 * Routes requests in two ways. Any path other than /socket.io/ is recorded and answered by the
 * test's rest function. The Socket.IO path plays an engine.io long-polling server: the handshake,
 * connect and authenticate answers and pushed events are queued in an outbox. The app's next GET
 * poll takes them from there. start must run before the app uses the network, and stop after the
 * test.
 */
package com.brivafen.child.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * A test's own backend: REST calls are answered by [rest] (null answers 404) and recorded in
 * [requests]; Socket.IO is served over engine.io long polling, so [push] reaches the app's
 * SocketManager as the real server's emit would.
 */
class TestBackend(private val rest: (RecordedRequest) -> MockResponse?) : Dispatcher() {
    private val server = MockWebServer()
    /**
     * Packets waiting for the app's next GET poll, filled by push and by the replies to connect
     * and authenticate.
     */
    private val outbox = LinkedBlockingQueue<String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Written on the server thread and read by tests, hence volatile. It stays null until an
     * authenticate packet arrives.
     */
    @Volatile var authenticatedToken: String? = null

    /** Starts the server and points ServiceLocator at it, signed in as a child. */
    fun start(): TestBackend = apply {
        server.dispatcher = this
        server.start()
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        runBlocking {
            // Saved before rebuildNetwork so that the rebuilt network points at this server.
            ServiceLocator.tokenStore.saveBaseUrl(server.url("/").toString())
            ServiceLocator.tokenStore.saveSession("t-child", UserDto("c1", "kid", null, "child"))
        }
        ServiceLocator.rebuildNetwork()
    }

    fun stop() {
        ServiceLocator.socketManager.disconnect()
        server.close()
    }

    /**
     * A Socket.IO event packet, 42, carrying the event name and payload as a JSON array.
     */
    fun push(event: String, json: String) = outbox.add("""42["$event",$json]""")

    fun requestsTo(method: String, path: String) = requests.filter { it.method == method && it.url.encodedPath == path }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.url.encodedPath != "/socket.io/") {
            requests += request
            return rest(request) ?: MockResponse.Builder().code(404).body("""{"success":false,"error":"未知接口"}""").build()
        }
        // A poll without a sid is the handshake. Its open packet lists no upgrades, which keeps
        // the client on long polling.
        if (request.url.queryParameter("sid") == null) {
            return text("""0{"sid":"e1","upgrades":[],"pingInterval":25000,"pingTimeout":60000,"maxPayload":1000000}""")
        }
        if (request.method == "POST") {
            // A POST body may carry several packets joined by the 0x1e record separator.
            request.body?.utf8().orEmpty().split('\u001e').forEach { packet ->
                if (packet.startsWith("40")) outbox.add("""40{"sid":"n1"}""")
                if (packet.startsWith("42[\"authenticate\"")) {
                    // The token is taken from the packet with a regex and is null if absent.
                    authenticatedToken = Regex("\"token\":\"([^\"]*)\"").find(packet)?.groupValues?.get(1)
                    outbox.add("""42["authenticated",{"uid":"c1","role":"child"}]""")
                }
            }
            return text("ok")
        }
        // A GET waits up to one second for a queued packet. Otherwise it answers 6, the engine.io
        // noop, and the client polls again.
        return text(outbox.poll(1, TimeUnit.SECONDS) ?: "6")
    }

    private fun text(body: String) = MockResponse.Builder().body(body).build()
}

/** The backend's success envelope around [data]. */
fun ok(data: String): MockResponse = MockResponse.Builder().body("""{"success":true,"data":$data}""").build()

/**
 * The backend's failure envelope with the given HTTP status.
 */
fun failure(code: Int, error: String): MockResponse =
    MockResponse.Builder().code(code).body("""{"success":false,"error":"$error"}""").build()

fun messageJson(id: Long, fromRole: String, body: String, readAt: String? = null) =
    """{"id":$id,"fromUid":"${if (fromRole == "child") "c1" else "p1"}","fromRole":"$fromRole","body":"$body",""" +
        """"createdAt":"2026-03-01T10:00:00Z","readAt":${readAt?.let { "\"$it\"" }}}"""

/** Runs the main looper until [condition] holds; coroutines of view models resume there. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails after 10 seconds, naming what was awaited.
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
