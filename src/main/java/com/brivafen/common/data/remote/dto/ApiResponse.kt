/*
 * Generic wrapper that pairs a success flag with nullable data of type T and a nullable error
 * string.
 */
package com.brivafen.common.data.remote.dto

data class ApiResponse<T>(
    val success: Boolean,
    val data: T?,
    val error: String?
)
