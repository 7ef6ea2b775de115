/*
 * Drives a child's message screen by keeping one Compose-observed state that is rebuilt with copy
 * on every change. Startup renders the saved message cache first, then fetches the latest batch
 * and marks parent messages read, while a socket stream merges live messages into the same list.
 * Fetching, sending and read-marking turn thrown exceptions into ApiResult.Failure so the page
 * stays usable. Changes to the message list request a cache write, which a single collector
 * performs with whatever list is current at that moment.
 */
package com.brivafen.child.ui.message

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivafen.child.service.AuthGuard
import com.brivafen.child.service.Diagnostics
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class ChildMessageViewModel(private val cacheStore: MessageCacheStore) : ViewModel() {

    /**
     * All mutations happen in viewModelScope coroutines or UI calls and replace the whole object,
     * so each change is a read-copy-write of the latest value.
     */
    var uiState by mutableStateOf(ChildMessageUiState())
        private set

    // 本页所有缓存写入都通过这一个 flow 串行化
    private val cacheWrites = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // 加载进行中时不重复触发
    private var loadInFlight = false

    init {
        // Both steps share one coroutine, so the fetch starts only after the cache restore returns
        // and its result is merged on top of any cached messages.
        viewModelScope.launch {
            // 先用本地缓存渲染，再拉取全量消息。
            restoreFromCache()
            load(markRead = true)
        }
        observeRealtime()
        viewModelScope.launch {
            // There is one collector, so saves never overlap. With one buffer slot and
            // DROP_OLDEST, a burst of requests can collapse into fewer saves, and each save writes
            // the list as it is when it runs.
            cacheWrites.collect { cacheStore.save(uiState.messages) }
        }
    }

    // 重新拉取消息并标记已读。
    fun refresh() {
        viewModelScope.launch { load(markRead = true) }
    }

    /**
     * For example, a 520-character paste is kept in the field, but send rejects it with the length
     * error.
     */
    fun updateDraft(text: String) {
        // 输入实时上限为 550 字，发送时仍校验 500 字。
        uiState = uiState.copy(draft = text.take(550), sendError = null)
    }

    fun consumeToast() {
        uiState = uiState.copy(toast = null)
    }

    fun dismissErrors() {
        uiState = uiState.copy(error = null, sendError = null)
    }

    private suspend fun restoreFromCache() {
        val result = cacheStore.load()
        // An empty or corrupt cache leaves the state untouched so the later fetch decides what is
        // shown.
        if (result.messages.isEmpty()) {
            // 文件损坏只记录，不阻塞主流程。
            result.corruptReason?.let {
                Diagnostics.breadcrumb("留言/缓存文件损坏，已忽略并备份", it)
            }
            return
        }
        // 与本会话已拉到的消息合并去重。
        uiState = uiState.copy(messages = MessageCacheCodec.normalize(result.messages + uiState.messages))
        Diagnostics.breadcrumb("留言/先用本地缓存渲染", "条数=${result.messages.size}")
        requestCacheWrite()
    }

    /** 发起一次串行缓存写入（发送/收消息后与 load/restoreFromCache 完成后各触发一次）。 */
    internal fun requestCacheWrite() { cacheWrites.tryEmit(Unit) }

    // 拉取最新一批消息，并保留本地比这批更新的消息。
    private suspend fun load(markRead: Boolean) {
        // A second refresh during a fetch is ignored rather than queued.
        if (loadInFlight) return
        // 无令牌就不请求。
        if (!AuthGuard.hasToken()) {
            uiState = uiState.copy(
                loading = false,
                error = "还没登录，登录后才能给家长留言",
                showingCached = uiState.messages.isNotEmpty()
            )
            Diagnostics.breadcrumb("留言页/未登录，跳过拉取消息")
            return
        }
        loadInFlight = true
        uiState = uiState.copy(loading = true, error = null)
        try {
            // Any exception becomes a Failure carrying its message, so the when below only has to
            // handle the two ApiResult cases.
            val result = runCatching { ServiceLocator.childRepository.messages(0L, PAGE_SIZE, true) }
                .onFailure { Diagnostics.swallowed("留言页/拉取消息（已兜住）", it) }
                .getOrElse { ApiResult.Failure(it.message ?: "拉取消息失败，请稍后重试") }
            when (result) {
                is ApiResult.Success -> {
                    val fresh = MessageCacheCodec.normalize(result.data.messages)
                    // The merge keeps locally known messages that arrived after this batch, such
                    // as ones received over the socket during the request.
                    val messages = mergeNewerThanBatch(uiState.messages, fresh)
                    uiState = uiState.copy(loading = false, error = null, messages = messages, showingCached = false)
                    if (markRead) markReadUpTo(messages)
                    requestCacheWrite()
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("留言页/拉取消息失败（已兜住）", result.message)
                    // 请求失败不能覆盖已缓存或已收到的消息；有内容时让页面继续显示旧内容并给出提示。
                    uiState = uiState.copy(loading = false, error = result.message, showingCached = uiState.messages.isNotEmpty())
                }
            }
        } finally {
            loadInFlight = false
        }
    }

    // 把本地比这次返回里最后一条还新的消息补回去。
    private fun mergeNewerThanBatch(
        previous: List<MessageDto>,
        fresh: List<MessageDto>
    ): List<MessageDto> {
        // For example, fresh ids 101–150 and previous ids 149, 151 and 152 give 101–150 plus 151
        // and 152, and the stale 149 is dropped. An empty batch returns an empty list, so an empty
        // successful response clears the shown messages.
        val batchMaxId = fresh.lastOrNull()?.id ?: return emptyList()
        return MessageCacheCodec.normalize(fresh + previous.filter { it.id > batchMaxId })
    }

    // 只标记家长发来的未读消息为已读。
    private fun markReadUpTo(currentMessages: List<MessageDto>) {
        // The scan runs from the end of the list and stops at the last parent message that has no
        // readAt, and that message's id is sent as the read boundary.
        val parentLatestId = currentMessages.asReversed()
            .firstOrNull { !it.isFromChild && it.readAt == null }?.id ?: return
        // 已读边界没前进就不重复请求；网络失败只提示用户。
        if (parentLatestId <= uiState.readUpToId) return
        // readUpToId is updated only when the request succeeds, so calls that start before an
        // earlier one finishes can send the same boundary again.
        viewModelScope.launch {
            val result = runCatching { ServiceLocator.childRepository.markMessagesRead(parentLatestId) }
                .onFailure { Diagnostics.swallowed("留言页/标记已读（已兜住）", it) }
                .getOrElse { ApiResult.Failure(it.message ?: "标记已读失败") }
            when (result) {
                is ApiResult.Success -> uiState = uiState.copy(readUpToId = parentLatestId)
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("留言页/标记已读失败（已兜住）", result.message)
                    uiState = uiState.copy(
                        toast = "已读状态没同步成功：${result.message}"
                    )
                }
            }
        }
    }

    fun send() {
        // Trimming happens before both the empty check and the length check, so surrounding
        // whitespace does not count toward MAX_BODY_CHARS. length counts UTF-16 code units.
        val text = uiState.draft.trim()
        if (text.isEmpty() || uiState.sending) return
        if (text.length > MAX_BODY_CHARS) {
            uiState = uiState.copy(sendError = "消息不能超过 500 字（当前 ${text.length} 字）")
            return
        }
        // 未登录时提前拦下并保留草稿。
        if (!AuthGuard.requireToken("留言页/发送消息")) {
            uiState = uiState.copy(sendError = "还没登录，登录后才能给家长留言（草稿已保留）")
            return
        }
        // sending is set inside the coroutine, and the guard above reads it to block a second send
        // while one is pending.
        viewModelScope.launch {
            uiState = uiState.copy(sending = true, sendError = null)
            val result = runCatching { ServiceLocator.childRepository.sendMessage(text) }
                .onFailure { Diagnostics.swallowed("留言页/发送消息（已兜住）", it) }
                .getOrElse { ApiResult.Failure(it.message ?: "发送失败，请检查网络后重试") }
            when (result) {
                is ApiResult.Success -> {
                    // merge puts the server's returned message into the list by id, so a copy of
                    // it that already came in over the socket is replaced rather than duplicated.
                    uiState = uiState.copy(
                        messages = merge(uiState.messages, result.data),
                        // 只有输入框未被用户继续修改，才清空草稿。
                        draft = if (uiState.draft.trim() == text) "" else uiState.draft,
                        sending = false,
                        sendError = null
                    )
                    requestCacheWrite()
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("留言页/发送失败（草稿已保留）", result.message)
                    uiState = uiState.copy(sending = false, sendError = result.message)
                }
            }
        }
    }

    private fun observeRealtime() {
        viewModelScope.launch {
            // Each event is merged by id, and read-marking is attempted only for an unread parent
            // message.
            ServiceLocator.socketManager.messageEvents.collect { message ->
                val merged = merge(uiState.messages, message)
                uiState = uiState.copy(messages = merged)
                // 收到新消息后写入缓存，家长未读消息再标记已读。
                requestCacheWrite()
                if (!message.isFromChild && message.readAt == null) {
                    markReadUpTo(merged)
                }
            }
        }
    }

    /**
     * The list ends up sorted by id with one entry per id. For example, merging id 7 into ids 5, 7
     * and 9 replaces the old 7 with the incoming one and gives 5, 7, 9.
     */
    private fun merge(current: List<MessageDto>, incoming: MessageDto): List<MessageDto> =
        (current.filterNot { it.id == incoming.id } + incoming).sortedBy { it.id }

    companion object {
        const val PAGE_SIZE = 50

        /**
         * The factory passes the cache store into the constructor, since the ViewModel has no
         * no-argument constructor.
         */
        fun factory(cacheStore: MessageCacheStore): ViewModelProvider.Factory = viewModelFactory {
            initializer { ChildMessageViewModel(cacheStore) }
        }
    }
}
