/*
 * Tests EnglishViewModel without any UI against EnglishBackend. The cases are the preselected plan
 * and self mode, how EnglishDraftStore follows each dictation step, resuming a draft that belongs
 * to another unit, dropping a late answer for a unit, and retrying a failed upload. The model
 * loads data asynchronously, so tests poll uiState through waitFor. The helpers openedUnit and
 * dictating chain the steps the tests start from: load the units, open u1, go to prepare, then
 * start dictation. EnglishDraftStore.draft is reached statically and outlives any single model, so
 * a new EnglishViewModel picks up the draft that an earlier model left.
 */
package com.brivafen.child.ui.english

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.ui.waitFor
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnglishViewModelTest {
    private val backend = EnglishBackend()

    @Before
    fun setUp() = backend.start()

    @After
    fun tearDown() = backend.stop()

    /**
     * Waits for the unit list before opening u1, then waits again because u1's detail arrives
     * later.
     */
    private fun openedUnit(): EnglishViewModel {
        val model = EnglishViewModel()
        waitFor("units") { model.uiState.units.isNotEmpty() }
        model.openUnit("u1")
        waitFor("detail") { model.uiState.detail != null }
        return model
    }

    private fun dictating(): EnglishViewModel {
        val model = openedUnit()
        model.goToPrepare()
        model.startDictation()
        waitFor("session") { model.uiState.step == EnglishStep.Dictation }
        return model
    }

    /**
     * Writes three bytes to cacheDir/p.jpg. The upload tests only check that this file exists and
     * later disappears.
     */
    private fun photo() = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "p.jpg")
        .apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun todaysPlanPreselectsOnlyItemsOfTheUnitAndSelfModeClosesThePlanOnce() {
        val model = openedUnit()
        // The plan preselects items 1 and 3 of u1 and leaves out item 2.
        assertEquals(setOf(1L, 3L), model.uiState.selectedIds)
        // Toggling any item switches the mode to self and adds that item to the selection.
        model.toggleItem(2)
        assertEquals("self", model.uiState.mode)
        assertEquals(setOf(1L, 2L, 3L), model.uiState.selectedIds)
        // The notice shows that the plan mode has been synced with the backend.
        waitFor("plan sync") { model.uiState.notice != null }
        model.chooseAuto()
        assertEquals(setOf(1L, 3L), model.uiState.selectedIds)
        // chooseAuto brings back the preselection. Self was chosen twice, by the toggle and by
        // chooseSelf, but the backend records it only once.
        model.chooseSelf()
        assertEquals(listOf("self"), backend.planModes)
        model.goToPrepare()
        model.startDictation()
        waitFor("session") { model.uiState.step == EnglishStep.Dictation }
        // chooseSelf without a toggle keeps the auto ids, so the start request carries 1 and 3.
        assertTrue(backend.startBodies.single().contains("\"itemIds\":[1,3]"))
    }

    @Test
    fun theDraftFollowsEachStepAndOnlyASubmitOrADiscardDropsIt() {
        val model = dictating()
        // A new dictation stores a draft at index 0. Next moves it to 1, and pausing returns to
        // Prepare without resetting that index.
        assertEquals(0, EnglishDraftStore.draft!!.state.index)
        model.dictationNext()
        model.pauseDictation()
        assertEquals(EnglishStep.Prepare, model.uiState.step)
        assertEquals(1, EnglishDraftStore.draft!!.state.index)

        // A new model finds the stored draft as resumable, and resuming it shows progress 2/2.
        val reopened = EnglishViewModel()
        assertEquals("Hello", reopened.uiState.resumable!!.unitTitle)
        reopened.resumeDraft()
        assertEquals(EnglishStep.Dictation, reopened.uiState.step)
        assertEquals("2/2", reopened.uiState.dictation!!.progressText)
        reopened.dictationNext()
        assertTrue(EnglishDraftStore.draft!!.state.finished)
        reopened.goToPhoto()
        reopened.onPhotoReady(photo())
        waitFor("submit") { reopened.uiState.step == EnglishStep.Submitted }
        assertEquals(listOf(41L), backend.uploads)
        assertNull(EnglishDraftStore.draft)
        // A tick that arrives after the submit must not bring the dropped draft back.
        reopened.onDictationTick(AUTO_ADVANCE_MILLIS)
        assertNull(EnglishDraftStore.draft)

        val again = dictating()
        again.discardDraft()
        assertNull(EnglishDraftStore.draft)
        // discardDraft clears the store, so even a new model offers nothing to resume.
        assertNull(EnglishViewModel().uiState.resumable)
    }

    @Test
    fun aResumedDraftKeepsItsOwnUnitAfterAnotherUnitWasOpened() {
        // The draft belongs to u2 while the model opens u1. After going back and resuming,
        // finishing must still record u2.
        val items = listOf(EnglishItemUi(4, "word", "bye", "再见", 4))
        EnglishDraftStore.draft = EnglishDraft("u2", "Goodbye", "auto", items, newDictation(1), 50)
        val model = openedUnit()
        model.handleBack()
        model.resumeDraft()
        model.dictationNext()
        assertTrue(EnglishDraftStore.draft!!.state.finished)
        assertEquals("u2", EnglishDraftStore.draft!!.unitId)
    }

    @Test
    fun aLateAnswerForAUnitLeftBehindDoesNotReplaceTheUnitOpenedSince() {
        val model = EnglishViewModel()
        waitFor("units") { model.uiState.units.size == 2 }
        // heldU1 holds the backend's answer for u1 until the latch counts down, so u1's detail
        // arrives after u2's.
        val held = CountDownLatch(1).also { backend.heldU1 = it }
        model.openUnit("u1")
        model.handleBack()
        model.openUnit("u2")
        waitFor("u2") { model.uiState.detail != null }
        held.countDown()
        // The late answer for u1 lands within this time when nothing drops it.
        val deadline = System.currentTimeMillis() + 2_000
        // Idles the main looper for up to two seconds and stops early once the shown detail is no
        // longer u2.
        while (System.currentTimeMillis() < deadline && model.uiState.detail?.unit?.unitId == "u2") {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("u2", model.uiState.detail?.unit?.unitId)
    }

    @Test
    fun aFailedUploadKeepsThePhotoAndARetrySubmitsIt() {
        // Only the first upload fails, with HTTP 500.
        backend.failUploads = 1
        val model = dictating()
        model.goToPhoto()
        val file = photo()
        model.onPhotoReady(file)
        waitFor("failure") { model.uiState.photo.error != null }
        val photo = model.uiState.photo
        assertEquals("上传失败：请求失败（HTTP 500）（照片还在，可以直接重试）", photo.error)
        assertFalse(photo.uploading)
        // The photo file stays on disk and the step stays Photo, so retryUpload can send the same
        // file.
        assertTrue(photo.hasPhoto && file.exists())
        assertEquals(EnglishStep.Photo, model.uiState.step)
        model.retryUpload()
        waitFor("submit") { model.uiState.step == EnglishStep.Submitted }
        // A successful submit deletes the photo and leaves no draft to resume.
        assertFalse(file.exists())
        assertEquals("已提交，等家长看", model.uiState.submission!!.statusText)
        assertNull(model.uiState.resumable)
    }
}
