package com.brivafen.common.data.remote.dto

// ---------- Time slot usage ----------

data class SlotUsageItem(
    val slotId: String,
    val usedMinutes: Int,
)
