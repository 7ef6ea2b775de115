/*
 * Handles each bonus-time event in a fixed order: it stores the added minutes in shared state,
 * alerts the child, and then refreshes the service's status.
 */
package com.brivafen.child.service

import com.brivafen.common.data.remote.dto.BonusTimeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRealtimeBonusCollector(private val service: GuardianService) : FlowCollector<BonusTimeEvent> {
    override suspend fun emit(value: BonusTimeEvent) {
        // 家长加时：记入实时状态，弹出提示并刷新状态
        GuardianState.bonusJustAdded = value.bonusMinutesAdded
        // A missing remaining total is shown as 0, so 15 added with a null total reports 0 minutes
        // left.
        NotificationHelper.showAlert(service,
            "家长为你增加了时间",
            "+${value.bonusMinutesAdded} 分钟，今天还有 ${value.totalRemainingMinutes ?: 0} 分钟"
        )
        service.refreshStatus()
    }
}
