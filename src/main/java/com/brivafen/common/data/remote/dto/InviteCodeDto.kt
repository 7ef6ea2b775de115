/*
 * Holds an invite code, its expiry as text and optional validity hours.
 */
package com.brivafen.common.data.remote.dto

data class InviteCodeDto(
    val code: String,
    val expiresAt: String,
    val validHours: Int? = null,
)
