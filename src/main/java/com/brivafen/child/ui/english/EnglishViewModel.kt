/*
 * Drives a child's English dictation flow through one Compose state holder. Every screen reads the
 * single `uiState`, and each public method replaces it with an updated copy. Server calls go
 * through `ServiceLocator.childRepository` inside `viewModelScope`, and each is wrapped in
 * `runCatching` so a thrown exception becomes an `ApiResult.Failure` whose message lands in a
 * state field. Data moves from the unit list (`rawUnits`) to one unit's detail (`rawDetail`), then
 * to a set of selected item ids, then to a server session whose id gates draft saving and photo
 * upload. Dictation progress is written to `EnglishDraftStore` after every change so a cold start
 * can offer to resume it, and a successful upload clears that draft.
 */
package com.brivafen.child.ui.english

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.child.service.AuthGuard
import com.brivafen.child.service.Diagnostics
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.EnglishItemDto
import com.brivafen.common.data.remote.dto.EnglishUnitDetailDto
import com.brivafen.common.data.remote.dto.EnglishUnitDto
import com.brivafen.common.di.ServiceLocator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 英语/默写流程的状态机：单元列表 → 单元详情 → 准备 → 默写 → 拍照上传 → 已提交。
 */
class EnglishViewModel : ViewModel() {

    /**
     * Backed by `mutableStateOf`, so each reassignment triggers recomposition. Only this class
     * assigns it, and every update goes through `copy`, so fields that are not named keep their
     * previous values.
     */
    var uiState by mutableStateOf(EnglishUiState())
        private set

    /** 拉到的原始单元列表，openUnit 按 unitId 在这里找原始条目。 */
    private var rawUnits: List<EnglishUnitDto> = emptyList()

    /** 拉到的原始单元详情，开始会话要按原始 id 去匹配。 */
    private var rawDetail: EnglishUnitDetailDto? = null

    /**
     * 已经把 mode 同步成 "self" 的 unitId。
     *
     * 同一单元只需要同步一次，避免反复切"自己选"时重复发请求；换单元后要重新允许一次。
     */
    private var selfModeSyncedUnitId: String? = null

    /** 拍好的照片临时文件；提交失败时还要留着给用户直接重试。 */
    private var photoFile: File? = null

    /**
     * The stored draft is read before the list request, so the resume card appears even when the
     * fetch fails or the user is not logged in.
     */
    init {
        // 冷启动恢复上次没默写完的进度。
        uiState = uiState.copy(resumable = EnglishDraftStore.draft)
        refreshUnits()
    }

    /** 刷新单元列表。 */
    fun refreshUnits() {
        // The login check runs inside the coroutine, so the not-logged-in message is applied
        // asynchronously, like a fetch result.
        viewModelScope.launch {
            // 未登录不发请求，直接给一句提示。
            if (!AuthGuard.hasToken()) {
                uiState = uiState.copy(
                    unitsLoading = false,
                    unitsError = "还没登录，登录后才能背英语",
                )
                Diagnostics.breadcrumb("英语/未登录，跳过单元列表")
                return@launch
            }
            // Clears the previous error before fetching, so a retry does not keep showing a stale
            // failure while it loads.
            uiState = uiState.copy(unitsLoading = true, unitsError = null)
            // `getOrElse` turns any thrown exception into a `Failure`. The fixed message is used
            // only when the exception has no message of its own.
            val res = runCatching { ServiceLocator.childRepository.englishUnits() }
                .getOrElse {
                    Diagnostics.swallowed("英语/单元列表（已兜住）", it)
                    ApiResult.Failure(it.message ?: "拉取单元失败，请稍后重试")
                }
            when (res) {
                is ApiResult.Success -> {
                    // `rawUnits` is replaced only on success. After a failure the old list stays,
                    // so `openUnit` can still find units from the last good fetch.
                    rawUnits = res.data.units
                    // `resumable` is re-read from the store, so the card reflects whatever was
                    // last persisted or cleared.
                    uiState = uiState.copy(
                        unitsLoading = false,
                        units = rawUnits.map { it.toUi() },
                        unitsError = null,
                        resumable = EnglishDraftStore.draft,
                    )
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("英语/单元列表失败（已兜住）", res.message)
                    uiState = uiState.copy(unitsLoading = false, unitsError = res.message)
                }
            }
        }
    }

    /** 打开某个单元，拉单词+句型。 */
    fun openUnit(unitId: String) {
        // Without a loaded unit list, or for an unknown id, the call does nothing. `refreshUnits`
        // must have succeeded first.
        val target = rawUnits.firstOrNull { it.unitId == unitId } ?: return
        viewModelScope.launch {
            // When not logged in, the step still moves to `Detail` so the error is visible there,
            // but `unitId` is left as it was.
            if (!AuthGuard.requireToken("英语/单元详情")) {
                uiState = uiState.copy(
                    step = EnglishStep.Detail,
                    detailLoading = false,
                    detail = null,
                    detailError = "还没登录，登录后才能看这个单元",
                )
                return@launch
            }
            // Mode, selection and all messages are reset so nothing from the previous unit carries
            // over. `unitId` is set before the request so the staleness check below can compare
            // against it.
            uiState = uiState.copy(
                step = EnglishStep.Detail,
                detailLoading = true,
                unitId = target.unitId,
                detail = null,
                detailError = null,
                mode = ENGLISH_MODE_AUTO,
                selectedIds = emptySet(),
                startError = null,
                modeSyncError = null,
                notice = null,
            )
            // Cleared while loading, so `startDictation` and `ensureSelfMode` cannot act on the
            // previous unit's items during the fetch.
            rawDetail = null
            val res = runCatching { ServiceLocator.childRepository.englishUnitDetail(target.unitId) }
                .getOrElse {
                    Diagnostics.swallowed("英语/单元详情（已兜住）", it)
                    ApiResult.Failure(it.message ?: "拉取单元内容失败，请稍后重试")
                }
            // A late answer for a unit left behind is dropped once another unit has been opened.
            if (uiState.unitId != target.unitId) return@launch
            when (res) {
                is ApiResult.Success -> {
                    rawDetail = res.data
                    // Reset on each successful load, so reopening even the same unit allows one
                    // more self-mode sync.
                    selfModeSyncedUnitId = null
                    val ui = res.data.toUi()
                    // 计划已是 self 时不预选；否则预选服务端给的今日候选集。
                    val defaultMode = if (ui.plan?.mode == ENGLISH_MODE_SELF)
                        ENGLISH_MODE_SELF else ENGLISH_MODE_AUTO
                    val validIds = ui.allItems.map { it.id }.toSet()
                    val defaultSel = if (defaultMode == ENGLISH_MODE_SELF) {
                        emptySet()
                    } else {
                        // 今日候选可能含本单元没有的条目，先过一遍
                        (ui.plan?.todayIds ?: emptySet()).filter { it in validIds }.toSet()
                    }
                    uiState = uiState.copy(
                        detailLoading = false,
                        detail = ui,
                        detailError = null,
                        mode = defaultMode,
                        selectedIds = defaultSel,
                    )
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("英语/单元详情失败（已兜住）", res.message)
                    uiState = uiState.copy(detailLoading = false, detailError = res.message)
                }
            }
        }
    }

    /** 切到"系统默认"：本地把选择恢复成今日候选集。不调接口。 */
    fun chooseAuto() {
        // This does nothing until a detail is loaded. It does not tell the server anything and
        // leaves `selfModeSyncedUnitId` as it is, so switching back to self later does not sync
        // again for a unit already synced.
        val detail = uiState.detail ?: return
        val validIds = detail.allItems.map { it.id }.toSet()
        val todayIds = (detail.plan?.todayIds ?: emptySet()).filter { it in validIds }.toSet()
        uiState = uiState.copy(
            mode = ENGLISH_MODE_AUTO,
            selectedIds = todayIds,
            modeSyncError = null,
            notice = null,
        )
    }

    /** 切到"自己选"：本地立刻切，并同步关闭本单元的按天计划。 */
    fun chooseSelf() {
        ensureSelfMode()
    }

    /** 勾选/取消勾选一条——在"系统默认"下会先切到"自己选"。 */
    fun toggleItem(itemId: Long) {
        // Ids that do not belong to the loaded unit are ignored.
        val detail = uiState.detail ?: return
        if (detail.allItems.none { it.id == itemId }) return
        // The selection is not cleared on this switch. For example, in auto mode with {3, 7},
        // toggling 5 gives self mode with {3, 5, 7}.
        if (uiState.mode == ENGLISH_MODE_AUTO) {
            ensureSelfMode()
        }
        val next = uiState.selectedIds.toMutableSet()
        // `add` returns false when the id is already present, so the same call removes it instead.
        if (!next.add(itemId)) next.remove(itemId)
        uiState = uiState.copy(selectedIds = next, notice = null)
    }

    /**
     * Clears all three message fields at once, whichever one the screen was showing.
     */
    fun consumeNotice() {
        uiState = uiState.copy(notice = null, modeSyncError = null, startError = null)
    }

    /**
     * 关掉本单元的"按天轮流选择"。先写本地再同步服务器；同一单元只同步一次。
     */
    private fun ensureSelfMode() {
        // Already self means no state change and no request, so repeated calls are cheap.
        if (uiState.mode == ENGLISH_MODE_SELF) return
        uiState = uiState.copy(
            mode = ENGLISH_MODE_SELF,
            modeSyncError = null,
        )
        // With no raw detail (still loading or failed), the mode only flips locally and no request
        // is sent.
        val detail = rawDetail ?: return
        val unitId = detail.unit.unitId
        // The unit id is captured before launching, so the request targets the unit loaded at the
        // moment of the switch.
        if (selfModeSyncedUnitId == unitId) return // 已同步过
        viewModelScope.launch {
            // A missing login is reported as a sync warning only. The local self mode stays in
            // effect.
            if (!AuthGuard.requireToken("英语/关闭本单元计划")) {
                uiState = uiState.copy(
                    modeSyncError = "还没登录，切换没有同步到服务器（本次选择仍可用）",
                )
                return@launch
            }
            val res = runCatching { ServiceLocator.childRepository.setEnglishPlan(unitId, ENGLISH_MODE_SELF) }
                .getOrElse {
                    Diagnostics.swallowed("英语/关闭单元计划（已兜住）", it)
                    ApiResult.Failure(it.message ?: "同步失败")
                }
            when (res) {
                is ApiResult.Success -> {
                    // Recorded only on success. After a failure the id stays unsynced, so
                    // switching to auto and back to self retries the sync.
                    selfModeSyncedUnitId = unitId
                    Diagnostics.breadcrumb("英语/已关闭单元计划", unitId)
                    uiState = uiState.copy(
                        modeSyncError = null,
                        notice = "已改为自己选，这个单元的按天计划已关闭",
                    )
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("英语/关闭单元计划失败", res.message)
                    uiState = uiState.copy(
                        modeSyncError = "已切到自己选，但没同步到服务器：${res.message}（不影响本次默写）",
                    )
                }
            }
        }
    }

    /**
     * Only an empty selection blocks this step. The raw items are matched later, in
     * `startDictation`.
     */
    fun goToPrepare() {
        if (uiState.selectedIds.isEmpty()) {
            uiState = uiState.copy(notice = "先选几个单词或句型吧")
            return
        }
        uiState = uiState.copy(step = EnglishStep.Prepare, notice = null)
    }

    /** 开始默写：先向服务端开会话（拿 sessionId），再进入默写。 */
    fun startDictation() {
        // Requires the raw detail, because the session is started with the raw DTO ids.
        val detail = rawDetail ?: return
        // Items come back ordered words first, then sentences, not in the order they were tapped.
        val items = selectedRawItems(detail)
        if (items.isEmpty()) {
            uiState = uiState.copy(startError = "先选几个单词或句型吧")
            return
        }
        // The login is checked synchronously here, so the error appears before any coroutine
        // starts.
        if (!AuthGuard.requireToken("英语/开始默写")) {
            uiState = uiState.copy(startError = "还没登录，登录后才能开始默写")
            return
        }
        viewModelScope.launch {
            // `starting` lets the screen show progress and block a second tap while the request is
            // in flight.
            uiState = uiState.copy(starting = true, startError = null)
            val res = runCatching {
                // `mode` is read from `uiState` when the request is built, so a sync still pending
                // in `ensureSelfMode` does not change it.
                ServiceLocator.childRepository.startEnglishSession(
                    unitId = detail.unit.unitId,
                    itemIds = items.map { it.id },
                    mode = uiState.mode,
                )
            }.getOrElse {
                Diagnostics.swallowed("英语/开始会话（已兜住）", it)
                ApiResult.Failure(it.message ?: "开始失败，请稍后重试")
            }
            when (res) {
                is ApiResult.Success -> {
                    // The same ordered list feeds the draft, the screen and `newDictation`, so
                    // item indexes line up across all three.
                    val uiItems = items.map { it.toUi() }
                    val dictation = newDictation(uiItems.size)
                    val sessionId = res.data.sessionId
                    // The title prefers the display title from the UI detail and falls back to the
                    // raw title.
                    val draft = EnglishDraft(
                        unitId = detail.unit.unitId,
                        unitTitle = uiState.detail?.unit?.displayTitle ?: detail.unit.title,
                        mode = uiState.mode,
                        items = uiItems,
                        state = dictation,
                        sessionId = sessionId,
                    )
                    // The draft is stored before the UI switches to dictation, so progress
                    // survives even if the process dies right after the transition.
                    EnglishDraftStore.draft = draft
                    // The photo state is reset so a previous session's upload result is not shown.
                    uiState = uiState.copy(
                        starting = false,
                        step = EnglishStep.Dictation,
                        resumable = draft,
                        sessionId = sessionId,
                        dictationItems = uiItems,
                        dictation = dictation,
                        photo = EnglishPhotoUi(),
                        startError = null,
                    )
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("英语/开始会话失败（已兜住）", res.message)
                    uiState = uiState.copy(starting = false, startError = res.message)
                }
            }
        }
    }

    /*
     * ---------- 默写播放控制 ----------
     * 状态推进交给 [DictationState]，这里只做状态搬运 + 把每次变化写进草稿。
     */

    fun dictationNext() = updateDictation { it.next() }
    /**
     * Each of these delegates to `updateDictation`, so a transform that returns an equal state
     * causes neither recomposition nor a disk write.
     */
    fun dictationPrevious() = updateDictation { it.previous() }
    fun dictationReplay() = updateDictation { it.replay() }

    /** 前台心跳：推进播放时间，状态有变化就落盘。 */
    fun onDictationTick(deltaMillis: Long) {
        val current = uiState.dictation ?: return
        // Ticks that leave the state equal to the current one return early, so idle heartbeats do
        // not write the draft.
        val next = current.tick(deltaMillis)
        if (next == current) return
        uiState = uiState.copy(dictation = next)
        persistDraft(next)
    }

    /**
     * This is the shared path for next, previous and replay. It is a no-op when no dictation is
     * active.
     */
    private fun updateDictation(transform: (DictationState) -> DictationState) {
        val current = uiState.dictation ?: return
        val next = transform(current)
        if (next == current) return
        uiState = uiState.copy(dictation = next)
        persistDraft(next)
    }

    /** 回到默写页，从当前条目重新播放。 */
    fun continueDictation() {
        val current = uiState.dictation ?: return
        // `replay` restarts the current item rather than moving position, and the result is
        // persisted like any other change.
        val replayed = current.replay()
        uiState = uiState.copy(step = EnglishStep.Dictation, dictation = replayed)
        persistDraft(replayed)
    }

    /** 默写中暂停回准备页（进度落盘，下次能"继续上次默写"）。 */
    fun pauseDictation() {
        val current = uiState.dictation
        // With no dictation active, the flow still returns to `Prepare` but nothing is saved.
        if (current == null) {
            uiState = uiState.copy(step = EnglishStep.Prepare)
            return
        }
        // Pausing stores a replayed state, so resuming restarts the current item from its
        // beginning.
        val paused = current.replay()
        uiState = uiState.copy(step = EnglishStep.Prepare, dictation = paused)
        persistDraft(paused)
    }

    /** 跳到拍照上传。 */
    fun goToPhoto() {
        // Nothing is checked here. The upload itself later requires a `sessionId`.
        uiState = uiState.copy(step = EnglishStep.Photo)
    }

    /** 拍到（或选到）照片文件：更新照片状态并马上上传。 */
    fun onPhotoReady(file: File) {
        // 重拍：丢掉上一张
        val old = photoFile
        // Paths are compared so that delivering the same file again does not delete the photo
        // about to be used.
        if (old != null && old.absolutePath != file.absolutePath) {
            runCatching { old.delete() }
        }
        photoFile = file
        uiState = uiState.copy(
            photo = EnglishPhotoUi(
                path = file.absolutePath,
                sizeBytes = file.length(),
                uploading = false,
                error = null,
            ),
        )
        // The upload starts straight away. No separate confirm step exists.
        uploadPhoto()
    }

    /** 相机/相册取消或失败——留在照片页让用户重新拍/选。 */
    fun onPhotoIntakeFailed(message: String) {
        // Only the upload flag and error change. The previous path and `photoFile` are kept.
        uiState = uiState.copy(photo = uiState.photo.copy(uploading = false, error = message))
    }

    fun retryUpload() {
        // Guards against a second upload while one is still running.
        if (uiState.photo.uploading) return
        uploadPhoto()
    }

    /** 丢掉这张照片，清掉临时文件。 */
    fun discardPhoto() {
        // Failures to delete are ignored, and the reference and UI state are cleared either way.
        runCatching { photoFile?.delete() }
        photoFile = null
        uiState = uiState.copy(photo = EnglishPhotoUi())
    }

    private fun uploadPhoto() {
        // With no stored file there is nothing to send, and the state is left untouched.
        val file = photoFile ?: return
        val sessionId = uiState.sessionId
        // `sessionId` is null before a session starts and after a successful upload, which clears
        // it.
        if (sessionId == null) {
            uiState = uiState.copy(
                photo = uiState.photo.copy(uploading = false, error = "这次默写的会话已经失效，请返回重新开始"),
            )
            return
        }
        if (!AuthGuard.requireToken("英语/上传默写照片")) {
            uiState = uiState.copy(
                photo = uiState.photo.copy(uploading = false, error = "还没登录，登录后才能上传（照片还在）"),
            )
            return
        }
        viewModelScope.launch {
            // The error is cleared when the upload begins, so a retry hides the previous failure
            // message.
            uiState = uiState.copy(photo = uiState.photo.copy(uploading = true, error = null))
            val res = runCatching {
                // The file is read on the IO dispatcher. Read errors are caught by the same
                // `runCatching` as network errors.
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                ServiceLocator.childRepository.submitEnglishPhoto(
                    sessionId = sessionId,
                    bytes = bytes,
                    mimeType = "image/jpeg",
                )
            }.getOrElse {
                Diagnostics.swallowed("英语/上传默写照片（已兜住）", it)
                ApiResult.Failure(it.message ?: "上传失败，请稍后重试")
            }
            when (res) {
                is ApiResult.Success -> {
                    Diagnostics.breadcrumb("英语/默写照片上传成功")
                    // The temp file is deleted only after the server accepted it.
                    runCatching { file.delete() }
                    photoFile = null
                    // 恢复草稿随之清空——这一次算做完。
                    EnglishDraftStore.draft = null
                    // 上传成功后取一次审核状态；取状态本身失败不影响本次成功。
                    runCatching { EnglishStatus.refresh() }
                        .onFailure { Diagnostics.swallowed("英语/刷新提交状态", it) }
                    uiState = uiState.copy(
                        step = EnglishStep.Submitted,
                        sessionId = null,
                        resumable = null,
                        photo = uiState.photo.copy(uploading = false, done = true, error = null),
                        submission = EnglishStatus.latest,
                    )
                    // 后台刷新一次单元列表，回到单元页时已是新数据。
                    refreshUnits()
                }
                is ApiResult.Failure -> {
                    // 失败留着照片，可以直接重试
                    Diagnostics.breadcrumb("英语/上传默写照片失败（照片保留）", res.message)
                    // `photoFile` is left set, so `retryUpload` can send the same file again.
                    uiState = uiState.copy(
                        photo = uiState.photo.copy(
                            uploading = false,
                            error = "上传失败：${res.message}（照片还在，可以直接重试）",
                        ),
                    )
                }
            }
        }
    }

    /**
     * 刷新最近一份批阅状态。
     * 还没登录时不请求；拉取失败只记录，卡片沿用现有状态。
     */
    fun refreshSubmission() {
        viewModelScope.launch {
            if (!AuthGuard.hasToken()) return@launch
            // Even after a failure, `submission` is reassigned from `EnglishStatus.latest`, which
            // keeps its previous value.
            runCatching { EnglishStatus.refresh() }
                .onFailure { Diagnostics.swallowed("英语/刷新审核状态（已兜住）", it) }
            uiState = uiState.copy(submission = EnglishStatus.latest)
        }
    }

    /** 继续上次默写。 */
    fun resumeDraft() {
        // The in-memory card takes priority, with the persisted store as the fallback.
        val draft = uiState.resumable ?: EnglishDraftStore.draft ?: return
        // 从草稿的当前条目重新播放。
        val state = draft.state.replay()
        // Detail, `rawDetail` and `unitId` are not restored here. `persistDraft` therefore takes
        // the unit from `resumable`, which this call sets.
        uiState = uiState.copy(
            mode = draft.mode,
            selectedIds = draft.items.map { it.id }.toSet(),
            sessionId = draft.sessionId,
            dictationItems = draft.items,
            dictation = state,
            photo = EnglishPhotoUi(),
            step = EnglishStep.Dictation,
            resumable = draft,
        )
    }

    /**
     * Only the stored draft and its card are cleared. A dictation already showing on screen keeps
     * running.
     */
    fun discardDraft() {
        EnglishDraftStore.draft = null
        uiState = uiState.copy(resumable = null)
    }

    /**
     * 返回键在流程里"后退一步"（默写页走 [pauseDictation]）。
     * - Detail 回单元列表；Prepare 回单元详情；
     * - Photo 回默写页；
     * - Submitted 回单元列表（并刷新一次）。
     * Units 保持不变。
     */
    fun handleBack() {
        // Dictation is handled before the `when`, so going back from it saves progress through
        // `pauseDictation`.
        if (uiState.step == EnglishStep.Dictation) {
            pauseDictation()
            return
        }
        when (uiState.step) {
            EnglishStep.Detail -> {
                // Only the UI detail is dropped. `rawDetail` stays until another unit is opened.
                uiState = uiState.copy(step = EnglishStep.Units, detail = null, detailError = null)
            }
            EnglishStep.Prepare -> {
                uiState = uiState.copy(step = EnglishStep.Detail)
            }
            EnglishStep.Photo -> {
                uiState = uiState.copy(step = EnglishStep.Dictation)
            }
            EnglishStep.Submitted -> {
                // The refresh is launched before the reset, so the list request is already under
                // way when the screen returns to `Units`.
                refreshUnits()
                uiState = uiState.copy(
                    step = EnglishStep.Units,
                    detail = null,
                    sessionId = null,
                    dictationItems = emptyList(),
                    dictation = null,
                    photo = EnglishPhotoUi(),
                )
            }
            else -> Unit // 单元列表：状态不变
        }
    }

    /** 当前会话的单元名（播放页的页头）。从详情或草稿里取。 */
    fun currentUnitTitle(): String =
        uiState.detail?.unit?.displayTitle ?: uiState.resumable?.unitTitle.orEmpty()

    /*
     * ---------- 草稿落盘 ----------
     */

    /**
     * 按进度落盘 + 刷草稿卡。[state] 就是要落盘的那一份，不从 uiState 里读。
     */
    private fun persistDraft(state: DictationState) {
        // Writes happen only after `startDictation` or `resumeDraft` has set a session id.
        val sessionId = uiState.sessionId ?: return // 没开过会话不落盘
        // An empty item list also skips the write, so a draft always has something to resume.
        if (uiState.dictationItems.isEmpty()) return
        // The session's own draft names its unit, even after another unit was opened; rawDetail is
        // the fallback, and with neither nothing is written.
        val unitId = uiState.resumable?.unitId ?: rawDetail?.unit?.unitId ?: return
        // The title prefers the currently loaded detail and falls back to the session's own draft
        // title.
        val unitTitle = uiState.detail?.unit?.displayTitle ?: uiState.resumable?.unitTitle.orEmpty()
        val draft = EnglishDraft(
            unitId = unitId,
            unitTitle = unitTitle,
            mode = uiState.mode,
            items = uiState.dictationItems,
            state = state,
            sessionId = sessionId,
        )
        // Stored first, then mirrored into `resumable`, so the card always matches what a cold
        // start would restore.
        EnglishDraftStore.draft = draft
        uiState = uiState.copy(resumable = draft)
    }

    /**
     * 按选中的 id 取原始条目：词在前、句在后。
     */
    private fun selectedRawItems(detail: EnglishUnitDetailDto): List<EnglishItemDto> =
        detail.words.filter { it.id in uiState.selectedIds } +
            detail.sentences.filter { it.id in uiState.selectedIds }
}
