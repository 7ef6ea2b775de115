/*
 * Drives the AI chat screen by replacing an immutable AiChatUiState snapshot on every action, so
 * Compose recomposes from one observable value. History is read once at construction, and until
 * that read is merged every save is deferred through pendingPersist, then flushed by
 * onHistoryReady. A send appends the user row, persists, and asks the repository for a reply built
 * from recent non-local messages. A generation counter, bumped by clearHistory, makes replies and
 * history reads that finish after a clear drop their results. Saves and clears pass through an
 * unlimited channel that one IO coroutine drains in order, and onCleared closes that channel.
 */
package com.brivafen.child.ui.english

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivafen.child.service.AuthGuard
import com.brivafen.child.service.Diagnostics
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.dto.AiChatMessageDto
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private const val ROLE_USER = "user"
private const val ROLE_ASSISTANT = "assistant"

/**
 * Id 0 together with localOnly is how applyLoadedHistory recognises the greeting, and requestReply
 * filters localOnly rows so the greeting is never sent as context.
 */
internal fun initialGreeting(nowMs: Long = System.currentTimeMillis()) = AiChatMessageUi(
    id = 0,
    role = ROLE_ASSISTANT,
    content = "嗨，小雨！我是你的小跟班，不是老师，也不会说教。\n" +
        "想吐槽、想让我陪你演一段、或者只是随便聊聊都行；要是心里不舒服，也可以跟我说。",
    createdAtMs = nowMs,
    localOnly = true,
)

internal const val MAX_CONTEXT_MESSAGES = 24
/**
 * Checked against the trimmed text in both send and canSend; updateDraft lets input run to 550 so
 * an over-long draft stays visible and produces the count message instead of being silently cut.
 */
internal const val MAX_AI_CHAT_CHARS = 500

/**
 * "AI 对话"页的状态机，也是对话历史的写入方。存取机制在 [AiChatHistoryStore]；
 * 保存 / 清空命令经 [historyCommands] 串到单个 [Dispatchers.IO] 消费协程，按入队顺序落盘，
 * 回复请求走 `viewModelScope`，互不阻塞。
 */
class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The coroutines here that touch this state are viewModelScope launches on its default Main
     * dispatcher, not on the IO consumer, which only receives copied command payloads.
     */
    private val uiStateHolder = mutableStateOf(AiChatUiState())
    val uiState: AiChatUiState get() = uiStateHolder.value

    // 对话历史的存取全部委托 [AiChatHistoryStore]，它的诊断信息转给 [Diagnostics]。
    private val historyStore = AiChatHistoryStore(application.filesDir) { stage, detail ->
        Diagnostics.breadcrumb(stage, detail)
    }
    // 单写 lane，保住快照顺序。
    private val historyCommands = Channel<HistoryCommand>(Channel.UNLIMITED)

    /** 串行发布最新 UI 快照；`send/retry/clear` 只做内存替换，不做磁盘 IO。 */
    private sealed interface HistoryCommand {
        // Carries the list as it was at enqueue time, so each write matches the state at the
        // moment of that change.
        data class Save(val messages: List<AiChatMessageUi>) : HistoryCommand
        data object Clear : HistoryCommand
    }

    // 读还没回来 / 读到的内容还没被合进 uiState.messages 之前，新消息不准写盘——否则一条
    // 本可救回的旧记录就会被第一次 save 覆写掉。期间的保存请求先记下，载入完成后补一次。
    private var historyLoaded = false
    private var pendingPersist = false

    // 代际把"加载历史的读"和"清空对话"拆开：清空推进本代，旧读回来后不再合并内容。
    private var conversationGeneration = 0L
    // 内存自增 id，初值取当前时间；载入历史后抬到已有最大 id 之上。
    private var nextId = System.currentTimeMillis()

    init {
        // 单个 IO 消费协程，按入队顺序执行保存 / 清空。
        viewModelScope.launch(Dispatchers.IO) {
            // The loop ends when onCleared closes the channel.
            for (cmd in historyCommands) {
                when (cmd) {
                    is HistoryCommand.Save -> historyStore.save(cmd.messages)
                    HistoryCommand.Clear -> historyStore.clear()
                }
            }
        }
        // 一次性全量读；读盘期间若已清空（代际变了），丢弃读到的内容。
        val gen = conversationGeneration
        // gen is captured before the read starts; clearHistory increments conversationGeneration,
        // so a mismatch means the read belongs to a cleared conversation.
        viewModelScope.launch {
            val result = historyStore.load()
            // After a clear, historyLoaded is already true, so this onHistoryReady call returns at
            // once and the stale rows are never merged.
            if (gen != conversationGeneration) { onHistoryReady(); return@launch }
            applyLoadedHistory(result.messages, result.corruptReason)
        }
        // 未登录时先给出提示文案。
        if (!AuthGuard.hasToken()) {
            // Only a hint; send and retry check the token again themselves.
            uiStateHolder.value = uiState.copy(error = "还没登录，登录后才能和小跟班聊天")
        }
    }

    /** 改草稿，超长截断。 */
    fun updateDraft(text: String) {
        // Any edit also clears the current error, for example the over-limit message.
        uiStateHolder.value = uiState.copy(draft = text.take(550), error = null)
    }

    fun dismissError() {
        uiStateHolder.value = uiState.copy(error = null)
    }

    /** 发送当前草稿。空 / 超限 / 未登录 / 已在发送中都不发请求。 */
    fun send() {
        val text = uiState.draft.trim()
        if (uiState.sending || text.isEmpty()) return
        // Example: a trimmed draft of 501 characters sets an error showing 501, keeps the draft,
        // and sends nothing.
        if (text.length > MAX_AI_CHAT_CHARS) {
            uiStateHolder.value = uiState.copy(error = "一次最多发 500 个字（当前 ${text.length} 个）")
            return
        }
        if (!AuthGuard.requireToken("AI 对话/发送")) {
            uiStateHolder.value = uiState.copy(error = "还没登录，登录后才能和小跟班聊天")
            return
        }
        val userMsg = AiChatMessageUi(
            id = nextId++, role = ROLE_USER, content = text, createdAtMs = System.currentTimeMillis(),
        )
        uiStateHolder.value = uiState.copy(
            messages = uiState.messages + userMsg,
            // 草稿仍是刚发出的这段才清空。
            draft = if (uiState.draft.trim() == text) "" else uiState.draft,
            sending = true,
            error = null,
        )
        // Saved before the request, so the user's row survives a failed reply; if history has not
        // loaded yet, this save is only deferred.
        enqueuePersist()
        requestReply()
    }

    /**
     * 重新请求回复：末条已经是用户消息就只补一次发送，不重复追加用户行。
     */
    fun retry() {
        if (uiState.sending) return
        // Continue only when the last row is a user message, meaning its reply is missing; the
        // same context is then sent again without appending a row.
        if (uiState.messages.lastOrNull()?.isUser != true) return
        if (!AuthGuard.requireToken("AI 对话/重试")) {
            uiStateHolder.value = uiState.copy(error = "还没登录，登录后才能和小跟班聊天")
            return
        }
        uiStateHolder.value = uiState.copy(sending = true, error = null)
        requestReply()
    }

    /**
     * 清空「AI 对话」页的聊天记录，复原到首屏那句打招呼，并提交清空本地历史。
     */
    fun clearHistory() {
        // Bumping the generation makes any in-flight reply and the initial history read discard
        // their results.
        conversationGeneration++
        historyLoaded = true
        pendingPersist = false
        uiStateHolder.value = uiState.copy(
            messages = listOf(initialGreeting()),
            draft = "",
            sending = false,
            error = if (AuthGuard.hasToken()) null else "还没登录，登录后才能和小跟班聊天",
        )
        // 入队失败也不能跳过删文件，直接在 IO 上清。
        val result = historyCommands.trySend(HistoryCommand.Clear)
        if (result.isFailure) {
            Diagnostics.breadcrumb(
                "AI 对话/清空历史请求入队失败（已兜住）",
                result.exceptionOrNull()?.message,
            )
            // Fallback clear that runs outside the ordered channel.
            viewModelScope.launch(Dispatchers.IO) { historyStore.clear() }
        } else {
            Diagnostics.breadcrumb("AI 对话/已清空聊天记录")
        }
    }

    /**
     * Example: with 30 non-local rows, only rows 7–30 are sent; the greeting never counts, because
     * it is localOnly.
     */
    private fun requestReply() {
        // 只把非本地消息的最后 24 条作为上下文发出。
        val context = uiState.messages
            .filter { !it.localOnly }
            .takeLast(MAX_CONTEXT_MESSAGES)
            .map { AiChatMessageDto(it.role, it.content) }
        val gen = conversationGeneration
        viewModelScope.launch {
            // Thrown exceptions become ApiResult.Failure, so the UI always leaves the sending
            // state.
            val result = runCatching { ServiceLocator.childRepository.chatWithAi(context) }
                .getOrElse { e ->
                    Diagnostics.swallowed("AI 对话/发送（已兜住）", e)
                    ApiResult.Failure(e.message ?: "发送失败，请检查网络后重试")
                }
            // 请求期间已清空：丢弃这次回复。
            if (gen != conversationGeneration) return@launch
            when (result) {
                is ApiResult.Success -> {
                    val reply = result.data.trim()
                    // The last row is still the user's message and sending is false, so canRetry
                    // becomes true.
                    if (reply.isEmpty()) {
                        Diagnostics.breadcrumb("AI 对话/回复为空（已兜住）")
                        uiStateHolder.value = uiState.copy(
                            sending = false,
                            error = "小跟班这次没说话，点「重试」再问一次吧",
                        )
                    } else {
                        val replyMsg = AiChatMessageUi(
                            id = nextId++, role = ROLE_ASSISTANT, content = reply, createdAtMs = System.currentTimeMillis(),
                        )
                        uiStateHolder.value = uiState.copy(
                            messages = uiState.messages + replyMsg,
                            sending = false,
                            error = null,
                        )
                        enqueuePersist()
                    }
                }
                is ApiResult.Failure -> {
                    Diagnostics.breadcrumb("AI 对话/发送失败（已兜住）", result.message)
                    // The user's message stays last, so canRetry is true and retry resends the
                    // same context.
                    uiStateHolder.value = uiState.copy(
                        sending = false,
                        error = result.message + "（你说的话还在，点「重试」再发一次）",
                    )
                }
            }
        }
    }

    /**
     * 把磁盘历史合回内存：缺打招呼就补上，读盘期间已有的新消息按 id 去重合并。
     */
    private fun applyLoadedHistory(loaded: List<AiChatMessageUi>, corruptReason: String?) {
        // The corruption notice appears only when no other error is showing, so an existing login
        // prompt keeps priority.
        if (corruptReason != null && uiState.error == null)
            uiStateHolder.value = uiState.copy(
                error = "以前的聊天记录读不出来了，已经重新开始（旧文件已备份）"
            )

        // Empty disk history leaves the in-memory state untouched.
        if (loaded.isEmpty()) { onHistoryReady(); return }

        val first = loaded.firstOrNull()
        // The greeting is prepended unless the first stored row is already the id-0 localOnly
        // greeting.
        var mergedMessages = if (first == null || first.id != 0L || !first.localOnly) {
            listOf(initialGreeting()) + loaded
        } else {
            loaded
        }
        val current = uiState.messages
        // 内存里不只是那句打招呼时，才把它们并进来。
        if (current.size > 1 || current.firstOrNull()?.localOnly != true) {
            mergedMessages = (mergedMessages + current).distinctBy { it.id }
        }
        uiStateHolder.value = uiState.copy(messages = mergedMessages)
        // 抬升 id，避免新消息和已持久化的行撞 key。
        nextId = maxOf(nextId, (mergedMessages.maxOfOrNull { it.id } ?: 0L) + 1L)
        onHistoryReady()
    }

    private fun onHistoryReady() {
        // Runs its body at most once; a save requested during the read is flushed here as a single
        // snapshot of the current messages.
        if (historyLoaded) return
        historyLoaded = true
        if (pendingPersist) { pendingPersist = false; enqueuePersist() }
    }

    // 存的触发 + 写入串行；入队失败只落一条 breadcrumb，不阻塞也不提示 UI。
    private fun enqueuePersist() {
        // Before history is merged, a save only sets the flag, so an unmerged history file is not
        // overwritten by a shorter list.
        if (!historyLoaded) { pendingPersist = true; return }
        val result = historyCommands.trySend(HistoryCommand.Save(uiState.messages))
        if (result.isFailure) Diagnostics.breadcrumb(
            "AI 对话/历史保存请求入队失败（已兜住）",
            result.exceptionOrNull()?.message,
        )
    }

    override fun onCleared() {
        // Once the channel is closed, later trySend calls fail, and the consumer loop ends after
        // it takes the commands already queued.
        historyCommands.close()
        super.onCleared()
    }
}
