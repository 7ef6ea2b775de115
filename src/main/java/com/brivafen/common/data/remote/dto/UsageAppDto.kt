package com.brivafen.common.data.remote.dto

// 使用情况：单应用 DTO
data class UsageAppDto(
    val packageName: String,
    val totalForegroundMs: Long,
    val appName: String? = null,
    val isSystemComponent: Boolean = false,
)
