/*
 * Acts as a coroutine context element under the CoroutineExceptionHandler key, so coroutines whose
 * context carries it send uncaught failures here rather than to the default handler, which could
 * end the process.
 */
package com.brivafen.child.service

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// 兜住服务协程的未捕获异常：记诊断线索并尽快上传，写日志，进程继续运行
class GuardianServiceExceptionHandler(
    private val service: GuardianService,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A null message becomes an empty string, so the detail reads like
        // "java.lang.IllegalStateException: ".
        Diagnostics.breadcrumb(
            "服务协程未捕获异常（已兜住，进程继续）",
            "${exception.javaClass.name}: ${exception.message ?: ""}"
        )
        DiagnosticsUploader.flushSoon(service)
        Log.e("GuardianService", "服务协程未捕获异常（已兜住，进程继续）", exception)
    }
}
