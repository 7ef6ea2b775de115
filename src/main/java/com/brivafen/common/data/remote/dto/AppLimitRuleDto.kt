package com.brivafen.common.data.remote.dto

/**
 * Giới hạn theo khung ngày cụ thể.
 */
data class AppLimitRuleDto(
    val daysOfWeek: List<Int> = emptyList(),
    val limitMinutes: Int = 0,
)
