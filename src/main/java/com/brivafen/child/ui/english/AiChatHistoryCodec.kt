package com.brivafen.child.ui.english

import com.brivafen.child.ui.message.cacheGson
import com.brivafen.child.ui.message.parseJsonRows

/**
 * AI 对话历史文件的编解码：一个 [AiChatMessageUi] 的 JSON 数组，保持对话顺序（含本地打招呼行）。
 *
 * 只保留最新 [MAX_HISTORY_MESSAGES] 条，每条内容截到 [MAX_HISTORY_CHARS] 字，
 * 这样写出的文件远小于 [AiChatHistoryStore] 读取时的 1 MiB 上限。
 */
object AiChatHistoryCodec {
    const val MAX_HISTORY_MESSAGES = 200
    const val MAX_HISTORY_CHARS = 1000
    private val REQUIRED = listOf("id", "role", "content")

    data class Encoded(val json: String, val keptCount: Int, val droppedOldest: Int, val truncatedContent: Int)

    sealed interface DecodeResult {
        data class Ok(val messages: List<AiChatMessageUi>) : DecodeResult
        data object Empty : DecodeResult
        data class Corrupt(val reason: String) : DecodeResult
    }

    fun encode(messages: List<AiChatMessageUi>): Encoded {
        val kept = messages.takeLast(MAX_HISTORY_MESSAGES)
        val cut = kept.map { if (it.content.length > MAX_HISTORY_CHARS) it.copy(content = it.content.take(MAX_HISTORY_CHARS)) else it }
        return Encoded(cacheGson.toJson(cut), cut.size, messages.size - kept.size, kept.count { it.content.length > MAX_HISTORY_CHARS })
    }

    /** 空白文本或空数组 → [DecodeResult.Empty]；不是数组、缺字段或类型不对 → [DecodeResult.Corrupt]。 */
    fun decode(text: String): DecodeResult = parseJsonRows(text, REQUIRED, AiChatMessageUi::class.java, "对话").fold(
        { if (it.isEmpty()) DecodeResult.Empty else DecodeResult.Ok(it) },
        { DecodeResult.Corrupt(it.message.orEmpty()) },
    )
}
