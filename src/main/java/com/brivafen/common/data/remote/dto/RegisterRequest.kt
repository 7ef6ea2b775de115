/*
 * Carries username, password and role for registration; displayName defaults to null.
 */
package com.brivafen.common.data.remote.dto

data class RegisterRequest(
    val username: String,
    val password: String,
    val role: String,
    val displayName: String? = null,
)
