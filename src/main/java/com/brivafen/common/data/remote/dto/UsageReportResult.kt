/*
 * Holds one date's usage report counts: apps, slots and minutes, with optional status.
 */
package com.brivafen.common.data.remote.dto

data class UsageReportResult(
    val date: String,
    val reportedApps: Int,
    val reportedSlots: Int,
    val totalUsedMinutes: Int,
    val status: StatusDto? = null,
)
