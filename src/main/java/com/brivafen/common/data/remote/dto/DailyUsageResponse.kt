/*
 * Summarizes usage minutes over a start-to-end range, with app and system rankings plus one
 * DayUsage per day; the three lists default to empty.
 */
package com.brivafen.common.data.remote.dto

data class DailyUsageResponse(
    val start: String,
    val end: String,
    val totalMinutes: Int,
    val averageMinutes: Int,
    val appRanking: List<AppRankingItem> = emptyList(),
    val systemRanking: List<AppRankingItem> = emptyList(),
    val days: List<DayUsage> = emptyList(),
)
