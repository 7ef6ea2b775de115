/*
 * One day's total minutes, plus per-app rankings and per-slot usage entries.
 */
package com.brivafen.common.data.remote.dto

data class DayUsage(
    val date: String,
    val totalMinutes: Int,
    val apps: List<AppRankingItem> = emptyList(),
    val slots: List<SlotUsageItem> = emptyList(),
)
