/*
 * On each policy push the service refreshes status first and then forces a cache sync; only sync
 * failures are caught, so a failing refresh propagates to the collector.
 */
package com.brivafen.child.service

import android.util.Log
import com.brivafen.common.data.remote.dto.PolicyDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRealtimePolicyCollector(
    private val service: GuardianService,
    @Suppress("UNUSED_PARAMETER") private val scope: CoroutineScope,
) : FlowCollector<PolicyDto> {
    override suspend fun emit(value: PolicyDto) {
        service.refreshStatus()
        // 策略推送后立即强制刷新缓存
        try {
            service.syncPolicyCache(force = true)
        } catch (e: Throwable) {
            // Only the exception message is logged, and collection continues after a sync failure.
            Log.w("GuardianService", "策略更新后同步缓存异常: ${e.message}")
        }
    }
}
