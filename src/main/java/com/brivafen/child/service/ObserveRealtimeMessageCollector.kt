/*
 * Forwards each incoming message to the service and catches any Throwable, so one bad message
 * neither ends the collection nor reaches the exception handler.
 */
package com.brivafen.child.service

import android.util.Log
import com.brivafen.common.data.remote.dto.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// 新消息推送：交给服务处理，异常只记录不抛出
internal class ObserveRealtimeMessageCollector(
    private val scope: CoroutineScope,
    private val service: GuardianService,
) : FlowCollector<MessageDto> {
    override suspend fun emit(value: MessageDto) {
        try {
            service.onIncomingMessage(value)
        } catch (e: Throwable) {
            // The failure is tagged with its socket event name for diagnostics, and only its
            // message goes into the warning log.
            Diagnostics.swallowed("socket/message_new", e)
            Log.w("GuardianService", "处理 message_new 失败: ${e.message}")
        }
    }
}
