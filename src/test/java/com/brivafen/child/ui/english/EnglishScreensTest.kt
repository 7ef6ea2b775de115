/*
 * Drives the English recitation screens through Compose on Robolectric against an EnglishBackend
 * that is started before each test and stopped after it. The flow test goes from the unit list
 * through the plan, preparation and dictation with pause and resume, then to a camera capture
 * answered through the activity's result, the upload and the parent's review status. A second test
 * seeds EnglishDraftStore and makes the unit list fail once. The review tests check the reveal
 * counters, the sentence tab, shuffling and speaking the Chinese. Every check matches on-screen
 * text, so these tests follow the screens' exact wording.
 */
package com.brivafen.child.ui.english

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnglishScreensTest {
    /**
     * JUnit runs the lower order outside, so whatever componentActivityDeclared prepares is in
     * place before the compose rule launches its ComponentActivity.
     */
    @get:Rule(order = 0)
    val activityDeclared = componentActivityDeclared()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh backend with empty
     * records.
     */
    private val backend = EnglishBackend()

    @Before
    fun setUp() = backend.start()

    @After
    fun tearDown() = backend.stop()

    private fun shows(text: String) = compose.shows(text)

    private fun tap(text: String) = compose.tap(text)

    @Test
    fun aUnitIsRecitedByEarAndItsPhotoSubmitted() {
        // The tester lets the page be saved and rebuilt later, while the camera is open, without
        // recreating the activity.
        val restoration = StateRestorationTester(compose)
        restoration.setContent { EnglishFlowScreen(onBack = {}) }
        shows("Book A · 第 1 单元")
        tap("Hello")
        shows("三天计划：第 2/3 天 · 今天该背 2 个（已帮你选好）")
        shows("已选 2 个（1 个单词，1 个句型）")
        tap("去准备")
        tap("开始默写")
        shows("你好")
        readyTts()
        compose.waitForIdle()
        // The recorded list holds the Chinese meanings spoken so far, in order.
        assertEquals(listOf("你好"), spoken())
        tap("下一个")
        shows("很高兴见到你")
        tap("上一个")
        shows("Hello · 1/2")
        tap("再读一遍")
        compose.waitForIdle()
        // Four entries in all: "下一个" speaks item 2, "上一个" speaks item 1 again, and "再读一遍" repeats
        // item 1.
        assertEquals(listOf("你好", "很高兴见到你", "你好", "你好"), spoken())
        // Moving the test clock past AUTO_ADVANCE_MILLIS with no tap must carry dictation from
        // item 1 to item 2 by itself.
        compose.mainClock.advanceTimeBy(AUTO_ADVANCE_MILLIS + 1_000)
        shows("Hello · 2/2")

        // Pausing and continuing keeps the current item, the last one, which offers "写完了". Pausing
        // again and leaving then offers a resume button that shows 2/2.
        tap("暂停")
        tap("继续背")
        shows("写完了")
        tap("暂停")
        tap("退出默写")
        tap("继续默写（2/2）")
        tap("写完了")
        shows("全部 2 个都读完了")
        tap("去拍照上传")

        // FileProvider keeps an authority's roots for the whole process, but Robolectric gives each
        // test new app directories: forget the roots an earlier test saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        tap("拍照")
        val activity = compose.activity
        // This takes the capture intent that the photo button launched, so its result can be
        // delivered after the restore.
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The page is rebuilt from its saved state while the camera is open, as after a rotation.
        restoration.emulateSavedInstanceStateRestore()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera writes to the file behind the content URI that the FileProvider handed out.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.brivafen.child.fileprovider", output.authority)
        assertEquals("english_photo", output.pathSegments[0])
        // Writes a small 80x60 JPEG, as a camera would, to cacheDir/english-photo under the URI's
        // last path segment.
        File(File(activity.cacheDir, "english-photo"), output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result arrives at the rebuilt page, so the page must still know which file it waits
        // for before it uploads it.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        shows("2 个内容 · 已提交，等家长看")
        assertEquals(listOf(41L), backend.uploads)
        // Changing backend.latest to an approved submission worth 15 changes only what the next
        // status refresh returns.
        backend.latest = backend.submission("approved", 15)
        tap("刷新家长审核状态")
        shows("已通过 +15 分钟")
    }

    @Test
    fun aSavedDraftIsOfferedEvenWhenTheListFailsAndResumesWhereItStopped() {
        // The draft has two items, and newDictation(2, startIndex = 1) places it on the second, so
        // its progress reads 2/2.
        val items = listOf(EnglishItemUi(1, "word", "hello", "你好", 1), EnglishItemUi(3, "sentence", "Nice to meet you.", "很高兴见到你", 3))
        EnglishDraftStore.draft = EnglishDraft("u1", "Hello", "auto", items, newDictation(2, startIndex = 1), 41)
        // The first unit-list request fails with HTTP 500, yet the draft offer must still appear,
        // and "重试" then loads the list.
        backend.failUnits = 1
        compose.setContent { EnglishFlowScreen(onBack = {}) }
        shows("请求失败（HTTP 500）")
        shows("上次没背完")
        shows("Hello · 进度 2/2")
        tap("重试")
        shows("Book A · 第 1 单元")
        tap("继续")
        shows("Hello · 2/2")
        shows("很高兴见到你")
        tap("写完了")
        // Finishing the last item marks the stored draft finished rather than removing it.
        assertEquals(true, EnglishDraftStore.draft!!.state.finished)
        tap("去拍照上传")
        // Going back from the photo step returns to the finished dictation. Pausing and leaving
        // there offers the photo step directly instead of a resume.
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        shows("全部 2 个都读完了")
        tap("暂停")
        tap("退出默写")
        shows("去拍照上传")
        shows("已经过完全部 2 个，拍张默写纸给家长看吧。")
    }

    @Test
    fun theLastSubmittedUnitComesBackAsCardsThatRevealTheirEnglish() {
        backend.latest = backend.submission("approved", 15)
        compose.setContent { EnglishReviewScreen(onBack = {}) }
        shows("最近一次提交：2 个 · 已通过 +15 分钟")
        shows("已看 0/2")
        tap("你好")
        shows("hello")
        shows("已看 1/2")
        tap("全部显示")
        shows("friend")
        shows("已看 2/2")
        // The "句型" tab lists only sentences, so its counter starts again at 0/1.
        tap("句型")
        shows("已看 0/1")
        tap("很高兴见到你")
        shows("Nice to meet you.")
        tap("全部收起")
        shows("已看 0/1")
        tap("打乱顺序")
        shows("按课本顺序")
        readyTts()
        // The speaker button is found by its content description and speaks the Chinese of the one
        // sentence card shown.
        compose.onNodeWithContentDescription("听中文").performClick()
        compose.waitForIdle()
        assertEquals(listOf("很高兴见到你"), spoken())
    }

    @Test
    fun withoutASubmissionThereIsNothingToReview() {
        compose.setContent { EnglishReviewScreen(onBack = {}) }
        shows("还没有背诵记录")
    }
}
