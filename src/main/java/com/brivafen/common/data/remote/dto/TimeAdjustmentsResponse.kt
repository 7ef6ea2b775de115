package com.brivafen.common.data.remote.dto

// 时间调整列表响应
data class TimeAdjustmentsResponse(
    val childUid: String? = null,
    val date: String = "",
    val adjustments: List<TimeAdjustmentDto> = emptyList(),
    val summary: TimeAdjustmentSummaryDto = TimeAdjustmentSummaryDto(),
    val message: String? = null,
    val clearedCount: Int? = null,
    val cancelled: CancelledAdjustmentDto? = null,
)
