package com.brivafen.common.data.remote.dto

/** The 6-digit invite code the parent generated. */
data class BindRequest(
    val code: String,
)
