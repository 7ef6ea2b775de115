/*
 * Applies each pause or resume push through the service and catches any Throwable, so one failed
 * update leaves the flow collecting the next pushes.
 */
package com.brivafen.child.service

import android.util.Log
import com.brivafen.common.data.remote.dto.PauseStateDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// 家长暂停/恢复推送：应用暂停状态，异常只记录不抛出
internal class ObserveRealtimePauseStateCollector(
    private val scope: CoroutineScope,
    private val service: GuardianService,
) : FlowCollector<PauseStateDto> {
    override suspend fun emit(value: PauseStateDto) {
        try {
            service.applyPauseState(value)
        } catch (e: Throwable) {
            // The failure is recorded under its socket event name before the short warning is
            // logged.
            Diagnostics.swallowed("socket/pause_changed", e)
            Log.w("GuardianService", "处理 pause_changed 失败: ${e.message}")
        }
    }
}
