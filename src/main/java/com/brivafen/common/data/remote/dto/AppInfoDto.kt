/*
 * Describes one app: package, name, optional install time, icon and minute limit, and list flags
 * defaulting to false.
 */
package com.brivafen.common.data.remote.dto

data class AppInfoDto(
    val packageName: String,
    val appName: String,
    val installedAt: String? = null,
    val icon: String? = null,
    val limitMinutes: Int? = null,
    val inWhitelist: Boolean = false,
    val inBlacklist: Boolean = false,
)
