package com.brivafen.common.data.remote.dto

/**
 * A breadcrumbs snapshot: a captured trace with the app version and process
 * it came from, plus when its last entry was written and when it was received.
 */
data class BreadcrumbsSnapshotDto(
    val id: Long = 0,
    val appVersionCode: Int? = null,
    val appVersionName: String? = null,
    val processName: String? = null,
    /** The breadcrumb trace; empty by default. */
    val trace: String = "",
    val lastEntryAt: String? = null,
    val receivedAt: String? = null,
)
