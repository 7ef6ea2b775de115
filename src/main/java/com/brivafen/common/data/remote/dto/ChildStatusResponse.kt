package com.brivafen.common.data.remote.dto

/**
 * Server's status response for a child device, including its binding and policy lists and app limits.
 */
data class ChildStatusResponse(
    val status: StatusDto,
    val childUid: String? = null,
    val bound: Boolean = false,
    val parentUid: String? = null,
    val parentName: String? = null,
    val whitelist: List<String> = emptyList(),
    val blacklist: List<String> = emptyList(),
    val appLimits: Map<String, AppLimitDto> = emptyMap(),
    val appLimitRules: Map<String, List<AppLimitRuleDto>> = emptyMap()
)
