/*
 * Handles a parental deduction in order: it updates shared state, shows an alert, and then
 * refreshes status.
 */
package com.brivafen.child.service

import com.brivafen.common.data.remote.dto.BonusTimeEvent
import kotlinx.coroutines.flow.FlowCollector

// 家长扣减时间：清除加时标记，弹出提示并刷新状态
internal class ObserveRealtimePenaltyCollector(
    private val service: GuardianService,
) : FlowCollector<BonusTimeEvent> {
    override suspend fun emit(value: BonusTimeEvent) {
        // The flag is cleared so a bonus from an earlier event is not still shown after a
        // deduction.
        GuardianState.bonusJustAdded = null
        // A null remaining total is shown as 0 minutes.
        NotificationHelper.showAlert(service,
            "今天的时间被调整了",
            "扣减 ${value.penaltyMinutesAdded} 分钟，今天还有 ${value.totalRemainingMinutes ?: 0} 分钟"
        )
        // 按新的剩余时间刷新状态
        service.refreshStatus()
    }
}
