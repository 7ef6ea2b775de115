package com.brivafen.common.data.remote.dto

// ---- 认证 ----

data class UserDto(
    val uid: String,
    val username: String,
    val displayName: String? = null,
    val role: String,
)
