package com.brivafen.child.ui.english

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class EnglishFlowScreenTest {
    @get:Rule(order = 0)
    val activityDeclared = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val backend = EnglishBackend()

    @Before
    fun setUp() {
        backend.start()
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE)
    }

    @After
    fun tearDown() = backend.stop()

    private fun shows(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tap(text: String) {
        shows(text)
        compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun spoken(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        return shadowOf(tts).spokenTextList
    }

    @Test
    fun aUnitIsRecitedByEarAndItsPhotoSubmitted() {
        compose.setContent { EnglishFlowScreen(onBack = {}) }
        shows("Book A · 第 1 单元")
        tap("Hello")
        shows("三天计划：第 2/3 天 · 今天该背 2 个（已帮你选好）")
        shows("已选 2 个（1 个单词，1 个句型）")
        tap("去准备")
        tap("开始默写")
        shows("你好")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitForIdle()
        assertEquals(listOf("你好"), spoken())
        tap("下一个")
        shows("很高兴见到你")
        tap("上一个")
        shows("Hello · 1/2")
        tap("再读一遍")
        compose.waitForIdle()
        assertEquals(listOf("你好", "很高兴见到你", "你好", "你好"), spoken())
        compose.mainClock.advanceTimeBy(AUTO_ADVANCE_MILLIS + 1_000)
        shows("Hello · 2/2")

        tap("暂停")
        tap("继续背")
        shows("写完了")
        tap("暂停")
        tap("退出默写")
        tap("继续默写（2/2）")
        tap("写完了")
        shows("全部 2 个都读完了")
        tap("去拍照上传")

        tap("拍照")
        val activity = compose.activity
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera writes to the file behind the content URI that the FileProvider handed out.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.brivafen.child.fileprovider", output.authority)
        assertEquals("english_photo", output.pathSegments[0])
        File(File(activity.cacheDir, "english-photo"), output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        shows("2 个内容 · 已提交，等家长看")
        assertEquals(listOf(41L), backend.uploads)
        backend.latest = backend.submission("approved", 15)
        tap("刷新家长审核状态")
        shows("已通过 +15 分钟")
    }
}
