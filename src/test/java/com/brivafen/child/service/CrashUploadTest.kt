/*
 * These tests run CrashReporter against a MockWebServer. The installed handler writes a crash file
 * under crash/pending, and uploadPending posts it to /api/child/crash without an Authorization
 * header. A failed upload moves the file into retry-1, then retry-2, and a third failure drops it.
 * The dispatcher records only crash posts, and fails them with 500 while accept is false.
 */
package com.brivafen.child.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.di.ServiceLocator
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashUploadTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The dispatcher appends from server threads while the test reads, hence the copy-on-write
     * list.
     */
    private val crashes = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile private var accept = true
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.url.encodedPath == "/api/child/crash") crashes += request
                // Non-crash paths always succeed, so only crash upload failures are simulated.
                val ok = accept || request.url.encodedPath != "/api/child/crash"
                return MockResponse.Builder().code(if (ok) 200 else 500)
                    .body("""{"success":$ok,"data":{"id":1,"received":true}}""").build()
            }
        }
        start()
    }
    /**
     * Captured at construction, so tearDown can put back whatever handler was set before this
     * test.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        server.close()
    }

    private fun pending() = File(app.filesDir, "crash/pending")

    /**
     * Polls every 20 ms for up to 10 s, because uploads finish off the test thread.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting: $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun aCrashIsWrittenUploadedWithoutTokenAndRetriedTwiceBeforeItIsDropped() {
        // init must precede the token store call, and the base URL must be saved before
        // rebuildNetwork so the client targets the mock server.
        ServiceLocator.init(app)
        runBlocking { ServiceLocator.tokenStore.saveBaseUrl(server.url("/").toString()) }
        ServiceLocator.rebuildNetwork()
        Thread.setDefaultUncaughtExceptionHandler(null) // only this app's handler records the crash
        CrashReporter.install(app)
        // The installed handler is invoked directly on the test thread, so no thread actually
        // dies.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(1, CrashReporter.pendingCount(app))

        CrashReporter.uploadPending(app)
        waitFor("first upload") { CrashReporter.pendingCount(app) == 0 }
        // Exactly one crash post so far. Its JSON body carries the exception class and a stack
        // trace starting with the message.
        val body = crashes.single().body!!.utf8()
        assertTrue(body.contains("\"exceptionClass\":\"java.lang.IllegalStateException\""))
        assertTrue(body.contains("\"stack\":\"java.lang.IllegalStateException: boom"))
        assertNull(crashes.single().headers["Authorization"])

        accept = false
        // A second pending file is written by hand in the text format: an exceptionClass line, a
        // stacktrace separator, then the trace.
        File(pending(), "2.txt").writeText("exceptionClass: X\n---- stacktrace ----\nX at y")
        // Each failed upload moves the file one level deeper, from pending to retry-1 to retry-2.
        for (level in listOf("retry-1", "retry-2")) {
            CrashReporter.uploadPending(app)
            waitFor(level) { File(pending(), "$level/2.txt").exists() }
        }
        // The third failure drops the file. That makes 4 crash posts in all: 1 success plus 3
        // failures.
        CrashReporter.uploadPending(app)
        waitFor("dropped after three attempts") { CrashReporter.pendingCount(app) == 0 }
        assertEquals(4, crashes.size)
    }
}
