package com.brivafen.common.data.remote.dto

/**
 * 策略与当前状态的响应。
 */
data class ChildPolicyResponse(
    val policy: PolicyDto,
    val status: StatusDto
)
