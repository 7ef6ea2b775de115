/*
 * The Unit payload carries no data, and each emission calls the service's resume handler once from
 * the collecting coroutine.
 */
package com.brivafen.child.service

import kotlinx.coroutines.flow.FlowCollector

// 守护恢复事件 → 交给服务处理
internal class ObserveRealtimeGuardResumeCollector(private val service: GuardianService) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        service.handleGuardResume()
    }
}
