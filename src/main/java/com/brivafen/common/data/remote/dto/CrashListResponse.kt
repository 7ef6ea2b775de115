/*
 * Bundles a child's crash records, a limit defaulting to 20, and optional breadcrumbs.
 */
package com.brivafen.common.data.remote.dto

data class CrashListResponse(
    val childUid: String = "",
    val limit: Int = 20,
    val crashes: List<CrashRecordDto> = emptyList(),
    /** 崩溃前行为面包屑（时间线） */
    val breadcrumbs: BreadcrumbsSnapshotDto? = null
)
