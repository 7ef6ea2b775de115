/*
 * Keeps one app-wide snapshot of the latest English submission in Compose state so any screen can
 * read it. refresh fetches the snapshot when a token exists, remember sets it directly, and forget
 * clears it. Only this object writes the three fields. Errors from refresh never propagate: thrown
 * errors become failure results, and a message recognised as "no record" clears the snapshot
 * instead of setting an error.
 */
package com.brivafen.child.ui.english

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivafen.child.service.AuthGuard
import com.brivafen.child.service.Diagnostics
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.di.ServiceLocator

/**
 * 英语模块「提交状态」的共享状态容器。
 *
 * 用 Compose 状态 + 单例保存，读取失败只记到 [lastError]，不会抛出异常。
 */
object EnglishStatus {
    /** 最近一次提交的快照；为 null 表示尚无提交。 */
    var latest by mutableStateOf<EnglishSubmissionUi?>(null)
        private set

    /** 最近一次拉取失败的文案；没有失败时为 null。 */
    var lastError by mutableStateOf<String?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    /**
     * 拉一次最近提交状态。只在有 token 时才发起；
     * 拉失败只落 lastError，绝不 throw。
     */
    suspend fun refresh() {
        // Without a token no request is made; lastError is cleared but latest keeps whatever it
        // held.
        if (!AuthGuard.hasToken()) {
            lastError = null
            return
        }
        // loading is only set on the path that makes a request, because the no-token case returns
        // first.
        loading = true
        val result = runCatching { ServiceLocator.childRepository.latestEnglishSubmission() }
            .getOrElse { e ->
                Diagnostics.swallowed("英语/拉取最近提交（已兜住）", e)
                ApiResult.Failure(e.message ?: "拉取提交状态失败")
            }
        when (result) {
            is ApiResult.Success -> {
                // 无数据时清空快照，同时清掉旧 error
                latest = result.data?.toUi()
                lastError = null
            }
            is ApiResult.Failure -> {
                // 没有记录不算错误：清空快照，不留 error
                if (result.message.looksLikeNoRecord()) {
                    latest = null
                    lastError = null
                } else {
                    // Other failures leave latest untouched, so screens keep showing the last
                    // known submission alongside the new error.
                    Diagnostics.breadcrumb("英语/拉取最近提交失败（保留旧状态）", result.message)
                    lastError = result.message
                }
            }
        }
        loading = false
    }

    /** 直接把给定的提交记进状态，并清掉 error。 */
    fun remember(submission: EnglishSubmissionUi) {
        latest = submission
        lastError = null
    }

    /** 清空本地状态，不影响服务端记录。 */
    fun forget() {
        latest = null
        lastError = null
    }

    private fun String.looksLikeNoRecord(): Boolean =
        contains("数据为空") || contains("没有记录")
}
