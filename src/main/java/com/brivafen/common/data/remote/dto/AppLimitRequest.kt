package com.brivafen.common.data.remote.dto

/** Body để set / clear giới hạn app. */
data class AppLimitRequest(
    val packageName: String,
    val limitMinutes: Int? = null,
    val listAction: String? = null,
)
