/*
 * Every emission, whose payload is only Unit, triggers one call to the service's release handler.
 */
package com.brivafen.child.service

import kotlinx.coroutines.flow.FlowCollector

// 守护放行事件 → 交给服务处理
internal class ObserveRealtimeGuardReleaseCollector(private val service: GuardianService) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { service.handleGuardRelease() }
}
