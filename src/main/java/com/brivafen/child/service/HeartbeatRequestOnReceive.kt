/*
 * Passes straight through to the service's guarded heartbeat send and adds no logic of its own.
 */
package com.brivafen.child.service

/** 收到心跳请求 → 立即上报一次心跳 */
internal suspend fun heartbeatRequestOnReceive(service: GuardianService) {
    service.sendHeartbeatSafely()
}
