/*
 * Pairs a package with its usage minutes; the app name may be absent.
 */
package com.brivafen.common.data.remote.dto

data class AppRankingItem(
    val packageName: String,
    val minutes: Int,
    val appName: String? = null,
)
