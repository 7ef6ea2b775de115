package com.brivafen.common.data.remote.dto

/**
 * DTO mô tả một bản phát hành app cho OTA update.
 */
data class AppReleaseDto(
    val app: String = "",
    val versionCode: Int = 0,
    val versionName: String = "",
    val path: String = "",
    val sha256: String? = null,
    val sizeBytes: Long = 0,
    val mandatory: Boolean = false,
    val notes: String = "",
    val publishedAt: String? = null,
)
