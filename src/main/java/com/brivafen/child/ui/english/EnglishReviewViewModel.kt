/*
 * Loads the child's most recent English submission, then fetches that submission's unit and turns
 * its words and sentences into flip cards for review. load runs on creation and on retry inside
 * viewModelScope. Thrown repository errors are caught and turned into ApiResult.Failure, so one
 * failure branch handles both thrown and returned errors. A "no record" message leads to the empty
 * state, not an error. After loading, selectModule, toggleShuffle and the reveal methods only
 * rework the loaded cards list and never fetch again.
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
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.launch

class EnglishReviewViewModel : ViewModel() {
    /**
     * Only this class writes this Compose-observed state, and each change assigns a new copy, so
     * the UI recomposes from a fresh snapshot.
     */
    var uiState by mutableStateOf(EnglishReviewUiState())
        private set

    init {
        load()
    }

    fun retry() = load()

    private fun load() {
        viewModelScope.launch {
            // The token check comes before loading is turned on, so a logged-out user gets an
            // error message without any request being made.
            if (!AuthGuard.hasToken()) {
                uiState = uiState.copy(loading = false, error = "还没登录，登录后才能复习")
                Diagnostics.breadcrumb("英语复习/未登录，跳过拉取")
                return@launch
            }
            uiState = uiState.copy(loading = true, error = null, noRecord = false)
            // runCatching turns a thrown exception into Failure, and a fallback text is used when
            // the exception has no message.
            val latestResult = runCatching { ServiceLocator.childRepository.latestEnglishSubmission() }
                .getOrElse { e ->
                    Diagnostics.swallowed("英语复习/最近提交（已兜住）", e)
                    ApiResult.Failure(e.message ?: "拉取背诵记录失败")
                }
            // latest ends up null when Success carries null data or when the failure message means
            // no record; any other failure stops the load here and shows its message.
            val latest = when (latestResult) {
                is ApiResult.Success -> latestResult.data?.toUi()
                is ApiResult.Failure -> {
                    // 没有记录不算失败：直接展示空状态，不红屏
                    if (latestResult.message.looksLikeNoRecord()) null
                    else {
                        Diagnostics.breadcrumb("英语复习/最近提交失败（已兜住）", latestResult.message)
                        uiState = uiState.copy(loading = false, error = latestResult.message)
                        return@launch
                    }
                }
            }
            // A blank unitId is also treated as no record, since the unit detail cannot be
            // requested without it.
            if (latest == null || latest.unitId.isBlank()) {
                uiState = uiState.copy(loading = false, noRecord = true)
                return@launch
            }
            val detailResult = runCatching { ServiceLocator.childRepository.englishUnitDetail(latest.unitId) }
                .getOrElse { e ->
                    Diagnostics.swallowed("英语复习/单元详情（已兜住）", e)
                    ApiResult.Failure(e.message ?: "拉取单元内容失败")
                }
            when (detailResult) {
                is ApiResult.Success -> {
                    val unit = detailResult.data.toUi()
                    // 单词 + 句子一起拉，本地切「词语/句子」两个模块
                    val all = (unit.words + unit.sentences).map {
                        ReviewCardUi(it.id, it.chinese, it.english, it.module)
                    }
                    // 默认展示「词语」模块；没有词语就退到句子
                    val initialModule = if (all.any { it.module == ENGLISH_MODULE_WORD }) ENGLISH_MODULE_WORD else ENGLISH_MODULE_SENTENCE
                    val initialCards = all.filter { it.module == initialModule }
                    // The whole state is rebuilt here rather than copied, so any shuffle or
                    // revealed cards from an earlier load are dropped.
                    uiState = EnglishReviewUiState(
                        loading = false,
                        noRecord = all.isEmpty(),
                        unitTitle = latest.unitTitle,
                        submissionStatus = latest.statusText,
                        itemCount = latest.itemCount,
                        module = initialModule,
                        cards = all,
                        displayCards = initialCards,
                        shuffled = false,
                        revealedIds = emptySet()
                    )
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("英语复习/单元详情失败（已兜住）", detailResult.message)
                    uiState = uiState.copy(loading = false, error = detailResult.message)
                }
            }
        }
    }

    fun selectModule(module: String) {
        if (uiState.module == module) return
        val filtered = uiState.cards.filter { it.module == module }
        // Picking the current module, or a module with no cards, does nothing, so switching can
        // never leave displayCards empty.
        if (filtered.isEmpty()) return
        // 切模块时全部重新盖住；乱序模式下重洗
        uiState = uiState.copy(
            module = module,
            displayCards = if (uiState.shuffled) filtered.shuffled() else filtered,
            revealedIds = emptySet()
        )
    }

    fun toggleShuffle() {
        val nextShuffled = !uiState.shuffled
        // The base list is re-derived from cards each time, so turning shuffle off restores the
        // original order.
        val base = uiState.cards.filter { it.module == uiState.module }
        uiState = uiState.copy(
            displayCards = if (nextShuffled) base.shuffled() else base,
            shuffled = nextShuffled,
            revealedIds = emptySet()
        )
    }

    // 切换单张卡的显示/隐藏
    fun toggleReveal(id: Long) {
        val next = uiState.revealedIds.toMutableSet()
        // add returns false when the id is already present, and the id is then removed, so each
        // call flips that one card.
        if (!next.add(id)) next.remove(id)
        uiState = uiState.copy(revealedIds = next)
    }

    fun revealAll() {
        // Only the ids of currently displayed cards are marked, so cards of the other module stay
        // hidden.
        uiState = uiState.copy(revealedIds = uiState.displayCards.map { it.id }.toSet())
    }

    fun hideAll() {
        uiState = uiState.copy(revealedIds = emptySet())
    }

    /**
     * Matches substrings of the server message text, the same two phrases EnglishStatus checks.
     */
    private fun String.looksLikeNoRecord(): Boolean =
        contains("数据为空") || contains("没有记录")
}
