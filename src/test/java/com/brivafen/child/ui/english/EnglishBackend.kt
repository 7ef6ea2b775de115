/*
 * A MockWebServer dispatcher serving the English endpoints. Volatile knobs let a test fail the
 * units list or photo uploads a set number of times, block the u1 detail request, and change the
 * latest-submission answer. Lists record plan modes, session start bodies and uploaded ids for
 * later assertions. Helper rules and compose extensions register ComponentActivity, wait for text,
 * tap by text, and ready or read the shadow text-to-speech engine.
 */
package com.brivafen.child.ui.english

import android.content.ComponentName
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.di.ServiceLocator
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The tests' own backend for the English jobs: one unit "u1" (two words, one sentence, a day-2 plan
 * whose today ids name 1, 3 and 99, which is not in the unit; its detail waits for [heldU1] while
 * that is set), a second unit "u2" (one word), sessions, photo uploads and the latest submission.
 * The app reaches it through its own server-address setting and a signed-in child.
 */
class EnglishBackend : Dispatcher() {
    private val server = MockWebServer()
    /**
     * How many units-list requests fail with 500 before they succeed.
     */
    @Volatile var failUnits = 0
    /**
     * How many photo uploads fail with 500 before they succeed.
     */
    @Volatile var failUploads = 0
    /**
     * JSON served as the latest submission. It is null until an upload succeeds and sets it to
     * pending.
     */
    @Volatile var latest = "null"
    /**
     * When set, the u1 detail request blocks on the server thread until the test counts it down.
     */
    @Volatile var heldU1: CountDownLatch? = null
    /**
     * The mode sent in each plan request, in order.
     */
    val planModes = CopyOnWriteArrayList<String>()
    /**
     * Raw session start bodies; their count also sets each returned session id.
     */
    val startBodies = CopyOnWriteArrayList<String>()
    val uploads = CopyOnWriteArrayList<Long>()

    fun start() {
        server.dispatcher = this
        server.start()
        ServiceLocator.init(ApplicationProvider.getApplicationContext<Context>())
        runBlocking {
            ServiceLocator.tokenStore.saveBaseUrl(server.url("/").toString())
            ServiceLocator.tokenStore.saveSession("t1", UserDto("c1", "kid", null, "child"))
        }
        // The static draft and status are reset so a test does not start with another's leftovers.
        EnglishDraftStore.draft = null
        EnglishStatus.forget()
    }

    fun stop() = server.close()

    /**
     * A null minutes value is written as JSON null.
     */
    fun submission(status: String, minutes: Int? = null) =
        """{"submissionId":7,"childUid":"c1","unitId":"u1","unitTitle":"Hello","itemCount":2,"status":"$status",""" +
            """"rewardMinutes":$minutes,"createdAt":"2024-05-01T08:00:00Z","hasPhoto":true}"""

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val data = when {
            path == "/api/child/english/units" -> {
                // The counter is compared, then decremented: with failUnits = 2, the first two
                // calls fail and the third succeeds.
                if (failUnits-- > 0) return MockResponse.Builder().code(500).body("busy").build()
                """{"units":[$UNIT,$UNIT2]}"""
            }
            path == "/api/child/english/units/u1" -> {
                // Only the dispatcher thread waits here.
                heldU1?.await()
                """{"unit":$UNIT,"words":[${item(1, "word", "hello", "你好")},""" +
                    """${item(2, "word", "friend", "朋友")}],"sentences":[${item(3, "sentence", "Nice to meet you.", "很高兴见到你")}],""" +
                    """"plan":{"unitId":"u1","mode":"auto","day":2,"totalDays":3,"todayItemIds":[1,3,99]}}"""
            }
            path == "/api/child/english/units/u2" -> """{"unit":$UNIT2,"words":[${item(4, "word", "bye", "再见")}],"sentences":[]}"""
            path == "/api/child/english/units/u1/plan" -> {
                // The mode is taken from the request body; the answer always reports self.
                planModes += Regex("\"mode\":\"(\\w+)\"").find(request.body!!.utf8())!!.groupValues[1]
                """{"unitId":"u1","mode":"self"}"""
            }
            path == "/api/child/english/sessions" -> {
                startBodies += request.body!!.utf8()
                """{"sessionId":${startBodies.size + 40},"unitId":"u1","startedAt":"2024-05-01T08:00:00Z"}"""
            }
            path.endsWith("/photo") -> {
                if (failUploads-- > 0) return MockResponse.Builder().code(500).body("busy").build()
                // Splitting on '/' yields an empty first element because of the leading slash, so
                // index 5 is the fifth path segment, read as a Long.
                uploads += path.split('/')[5].toLong()
                // Once an upload succeeds, the latest submission reports pending.
                latest = submission("pending")
                """{"submissionId":7,"status":"pending","itemCount":2}"""
            }
            path == "/api/child/english/submissions/latest" -> latest
            else -> return MockResponse.Builder().code(404).body("""{"success":false,"error":"no route"}""").build()
        }
        // Every non-error answer is wrapped in the success envelope; the early returns skip it.
        return MockResponse.Builder().body("""{"success":true,"data":$data}""").build()
    }

    private companion object {
        const val UNIT = """{"unitId":"u1","book":"Book A","unitNo":1,"title":"Hello","wordCount":2,"sentenceCount":1,"mode":"auto"}"""
        const val UNIT2 = """{"unitId":"u2","book":"Book A","unitNo":2,"title":"Goodbye","wordCount":1,"sentenceCount":0,"mode":"auto"}"""
        fun item(id: Long, module: String, english: String, chinese: String) =
            """{"id":$id,"unitId":"u1","module":"$module","english":"$english","chinese":"$chinese","orderNo":$id}"""
    }
}

/** The manifest declares no ComponentActivity, which the compose rule launches: a rule declaring it first. */
fun componentActivityDeclared() = object : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

fun AndroidComposeTestRule<*, *>.shows(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.tap(text: String) {
    shows(text)
    // Scroll failures are ignored, so a node outside a scrolling container is clicked where it is.
    onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
}

/** The speech engine finishes its start as a device with Chinese voice data would; what it has read. */
fun readyTts() {
    // Chinese is marked available before onInit reports success, so the engine's start sees it.
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
}

/**
 * The texts the most recent engine instance was asked to speak.
 */
fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
