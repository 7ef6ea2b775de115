/*
 * Lets callers branch on Success or Failure instead of catching exceptions. apiCall first turns
 * thrown errors into a Failure and then judges the response body. map transforms only a success
 * and passes a failure on unchanged.
 */
package com.brivafen.common.data.remote

import com.brivafen.common.data.remote.dto.ApiResponse
import com.brivafen.common.data.repository.EMPTY_DATA_MESSAGE
import com.brivafen.common.data.repository.readableErrorMessage
import kotlin.coroutines.cancellation.CancellationException

/** The outcome of one backend call: its data, or a message that can be shown as it is. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Failure(val message: String, val cause: Throwable? = null) : ApiResult<Nothing>()

    fun <R> map(transform: (T) -> R): ApiResult<R> = when (this) {
        is Success -> Success(transform(data))
        is Failure -> this
    }
}

/**
 * Runs one call: success with data becomes [ApiResult.Success]; `success = false`, a success
 * without data, an HTTP error or a network error become [ApiResult.Failure] with a readable message.
 */
suspend fun <T> apiCall(block: suspend () -> ApiResponse<T>): ApiResult<T> {
    val response = try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller still cancels, instead of surfacing as a Failure.
        throw e
    } catch (e: Exception) {
        return ApiResult.Failure(readableErrorMessage(e, "请求失败", "网络异常，请稍后重试"), e)
    }
    val data = response.data
    return when {
        // success is checked before data, so an unsuccessful response fails even if it carries
        // data; a blank error text gets the generic message.
        !response.success -> ApiResult.Failure(response.error?.takeIf { it.isNotBlank() } ?: "请求失败，请稍后重试")
        data == null -> ApiResult.Failure(EMPTY_DATA_MESSAGE)
        else -> ApiResult.Success(data)
    }
}
