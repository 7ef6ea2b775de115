/*
 * Turns the cached message list into JSON and back. Both directions normalize by id, so the result
 * is always free of duplicates and in ascending id order. encode keeps the newest entries, cuts
 * long bodies and reports in Encoded what it dropped. decode goes through parseJsonRows, so a
 * single bad row marks the whole file Corrupt rather than being skipped.
 */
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
    /**
     * Each of these must be a JSON primitive in every row, checked before Gson maps the row, so no
     * accepted row lacks one of them.
     */
    private val REQUIRED = listOf("id", "fromUid", "fromRole", "body", "createdAt")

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
        // takeLast after the ascending sort keeps the highest ids: with 250 unique messages the
        // top 200 stay and droppedOldest is 50.
        val kept = all.takeLast(MAX_CACHED_MESSAGES)
        val cut = kept.map { if (it.body.length > MAX_BODY_CHARS) it.copy(body = it.body.take(MAX_BODY_CHARS)) else it }
        // truncatedBody is counted on kept before cutting, so a 620-character body shortened to
        // 500 counts once.
        return Encoded(cacheGson.toJson(cut), cut.size, all.size - kept.size, kept.count { it.body.length > MAX_BODY_CHARS })
    }

    /** 空白文本或空数组 → [DecodeResult.Empty]；不是数组、缺字段或类型不对 → [DecodeResult.Corrupt]。 */
    fun decode(text: String): DecodeResult = parseJsonRows(text, REQUIRED, MessageDto::class.java, "留言").fold(
        { if (it.isEmpty()) DecodeResult.Empty else DecodeResult.Ok(normalize(it)) },
        { DecodeResult.Corrupt(it.message.orEmpty()) },
    )
}

/**
 * 把缓存文件解析成 [type] 的列表：空白文本为空列表；不是 JSON 数组、某条不是对象或缺少
 * [required] 中的字段、字段类型不对时失败，失败信息即损坏原因（[what] 是一条的叫法）。
 */
internal fun <T> parseJsonRows(text: String, required: List<String>, type: Class<T>, what: String): Result<List<T>> {
    if (text.isBlank()) return Result.success(emptyList())
    return try {
        val root = JsonParser.parseString(text)
        if (!root.isJsonArray) return Result.failure(IllegalStateException("不是${what}数组"))
        Result.success(root.asJsonArray.mapIndexed { i, item ->
            val fields = if (item.isJsonObject) item.asJsonObject else null
            // get returns null for an absent key and JsonNull is not a primitive, so absent and
            // null fields both fail; the return leaves parseJsonRows itself, so later rows are
            // never read.
            if (fields == null || required.any { fields.get(it)?.isJsonPrimitive != true }) {
                return Result.failure(IllegalStateException("第 ${i + 1} 条${what}缺少字段"))
            }
            cacheGson.fromJson(item, type)
        })
    } catch (e: RuntimeException) {
        // Malformed JSON and Gson type mismatches both arrive as RuntimeException subclasses and
        // end up as the same failure, carrying only the class name.
        Result.failure(IllegalStateException("内容不是合法 JSON：${e.javaClass.simpleName}"))
    }
}

/** 两个缓存文件共用的 Gson（普通 JSON，无自定义适配器）。 */
internal val cacheGson = Gson()
