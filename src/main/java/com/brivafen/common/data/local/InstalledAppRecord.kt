/*
 * One row per installed package name; reported starts false and is set by
 * UsageDao.markInstalledReported.
 */
package com.brivafen.common.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "installed_apps")
data class InstalledAppRecord(
    @PrimaryKey val packageName: String,
    val appName: String,
    val reported: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis()
)
