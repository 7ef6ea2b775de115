package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * 留言缓存文件的编解码：一个 [MessageDto] 的 JSON 数组，按 id 升序。
 *
 * 只保留最新 [MAX_CACHED_MESSAGES] 条，正文截到 [MAX_BODY_CHARS] 字，
 * 这样写出的文件远小于 [MessageCacheStore] 读取时的 512 KB 上限。
 */
object MessageCacheCodec {
    const val MAX_CACHED_MESSAGES = 200
    private val REQUIRED = listOf("id", "fromUid", "fromRole", "body", "createdAt")
    private val gson = Gson()

    data class Encoded(val json: String, val keptCount: Int, val droppedOldest: Int, val truncatedBody: Int)

    sealed interface DecodeResult {
        data class Ok(val messages: List<MessageDto>) : DecodeResult
        data object Empty : DecodeResult
        data class Corrupt(val reason: String) : DecodeResult
    }

    /** 按 id 去重（同 id 取后出现的一条）并按 id 升序。 */
    fun normalize(messages: List<MessageDto>): List<MessageDto> =
        messages.associateBy { it.id }.values.sortedBy { it.id }

    fun encode(messages: List<MessageDto>): Encoded {
        val all = normalize(messages)
        val kept = all.takeLast(MAX_CACHED_MESSAGES)
        val cut = kept.map { if (it.body.length > MAX_BODY_CHARS) it.copy(body = it.body.take(MAX_BODY_CHARS)) else it }
        return Encoded(gson.toJson(cut), cut.size, all.size - kept.size, kept.count { it.body.length > MAX_BODY_CHARS })
    }

    /** 空白文本或空数组 → [DecodeResult.Empty]；不是数组、缺字段或类型不对 → [DecodeResult.Corrupt]。 */
    fun decode(text: String): DecodeResult {
        if (text.isBlank()) return DecodeResult.Empty
        val messages = try {
            val root = JsonParser.parseString(text)
            if (!root.isJsonArray) return DecodeResult.Corrupt("不是留言数组")
            root.asJsonArray.mapIndexed { i, item ->
                val fields = if (item.isJsonObject) item.asJsonObject else null
                if (fields == null || REQUIRED.any { fields.get(it)?.isJsonPrimitive != true }) {
                    return DecodeResult.Corrupt("第 ${i + 1} 条留言缺少字段")
                }
                gson.fromJson(item, MessageDto::class.java)
            }
        } catch (e: RuntimeException) {
            return DecodeResult.Corrupt("内容不是合法 JSON：${e.javaClass.simpleName}")
        }
        return if (messages.isEmpty()) DecodeResult.Empty else DecodeResult.Ok(normalize(messages))
    }
}
