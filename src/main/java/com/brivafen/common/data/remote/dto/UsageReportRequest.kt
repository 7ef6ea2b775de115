package com.brivafen.common.data.remote.dto

// 使用情况：上报请求 DTO
data class UsageReportRequest(
    val date: String? = null,
    val apps: List<UsageAppDto> = emptyList(),
    val slots: List<UsageSlotDto> = emptyList(),
)
