package com.brivafen.common.data.remote.dto

/** An adjustment that was cancelled. */
data class CancelledAdjustmentDto(
    val adjustmentId: Long = 0,
    val kind: String = "bonus",
    val minutes: Int = 0,
    val cancelledAt: String? = null,
    val cancelNote: String? = null,
)
