package com.brivafen.common.data.repository

import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** 照片相关的错误提示,尝试解析服务端的 {"error": "..."} 响应体。 */
internal fun photoErrorMessage(e: Exception): String = readableErrorMessage(e, "照片读取失败")

/**
 * A network or HTTP error as text to show: the server's {"error": "..."} when it has one, else
 * "[failed]（HTTP code）", or [otherwise] for other errors without a message.
 */
internal fun readableErrorMessage(e: Exception, failed: String, otherwise: String = failed): String {
    // Malformed JSON, a missing, JSON-null or blank "error" field, or an empty body all fall back
    // to the HTTP-code message.
    return when (e) {
        is UnknownHostException -> "无法连接服务器，请检查网络或服务器地址"
        is ConnectException -> "服务器拒绝连接，请确认后端已启动"
        is SocketTimeoutException -> "请求超时，请稍后重试"
        is HttpException -> runCatching {
            val body = e.response()?.errorBody()?.string()
            if (body.isNullOrBlank()) null
            else JsonParser.parseString(body).asJsonObject.get("error")?.takeUnless { it.isJsonNull }?.asString
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: "$failed（HTTP ${e.code()}）"
        else -> e.message ?: otherwise
    }
}

internal const val EMPTY_DATA_MESSAGE = "服务端返回数据为空"
