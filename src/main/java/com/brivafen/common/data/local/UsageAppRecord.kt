/*
 * Foreground time of one package on one date; the date-and-package key allows one row per pair, so
 * a rewrite replaces it.
 */
package com.brivafen.common.data.local

import androidx.room.Entity

@Entity(tableName = "usage_apps", primaryKeys = ["date", "packageName"])
data class UsageAppRecord(
    val date: String,
    val packageName: String,
    val appName: String = "",
    val foregroundMs: Long,
    val reported: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
)
