/*
 * Minutes used in one slot on one date, one row per date-and-slotId pair, plus a reported flag.
 */
package com.brivafen.common.data.local

import androidx.room.Entity

@Entity(tableName = "usage_slots", primaryKeys = ["date", "slotId"])
data class UsageSlotRecord(
    val date: String,
    val slotId: String,
    val usedMinutes: Int,
    val reported: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
)
