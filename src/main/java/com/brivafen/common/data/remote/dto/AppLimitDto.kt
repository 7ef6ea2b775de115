/*
 * Wraps a single minute limit that must always be supplied.
 */
package com.brivafen.common.data.remote.dto

data class AppLimitDto(
    val limitMinutes: Int,
)
