package com.brivafen.child.ui.english

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnglishReviewScreenTest {
    @get:Rule(order = 0)
    val activityDeclared = componentActivityDeclared()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val backend = EnglishBackend()

    @Before
    fun setUp() = backend.start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun theLastSubmittedUnitComesBackAsCardsThatRevealTheirEnglish() {
        backend.latest = backend.submission("approved", 15)
        compose.setContent { EnglishReviewScreen(onBack = {}) }
        compose.shows("最近一次提交：2 个 · 已通过 +15 分钟")
        compose.shows("已看 0/2")
        compose.tap("你好")
        compose.shows("hello")
        compose.shows("已看 1/2")
        compose.tap("全部显示")
        compose.shows("friend")
        compose.shows("已看 2/2")
        compose.tap("句型")
        compose.shows("已看 0/1")
        compose.tap("很高兴见到你")
        compose.shows("Nice to meet you.")
        compose.tap("全部收起")
        compose.shows("已看 0/1")
        compose.tap("打乱顺序")
        compose.shows("按课本顺序")
        readyTts()
        compose.onNodeWithContentDescription("听中文").performClick()
        compose.waitForIdle()
        assertEquals(listOf("很高兴见到你"), spoken())
    }

    @Test
    fun withoutASubmissionThereIsNothingToReview() {
        compose.setContent { EnglishReviewScreen(onBack = {}) }
        compose.shows("还没有背诵记录")
    }
}
