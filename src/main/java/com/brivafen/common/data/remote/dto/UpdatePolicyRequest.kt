/*
 * Policy update request whose fields all default to null, so a caller can fill in only the parts
 * it changes.
 */
package com.brivafen.common.data.remote.dto

data class UpdatePolicyRequest(
    // 允许单独更新 总时长
    val totalDailyLimitMinutes: Int? = null,

    // 允许单独更新 时间段
    val timeSlots: List<TimeSlotDto>? = null,

    // 允许单独更新 APP 规则
    val appLimitRules: Map<String, List<AppLimitRuleDto>>? = null,

    val blacklist: List<String>? = null,
    val whitelist: List<String>? = null,
    val downtime: List<DowntimeRangeDto>? = null,
)
