/*
 * Describes one session; only itemIds and status have defaults, status being "active".
 */
package com.brivafen.common.data.remote.dto

data class EnglishSessionDto(
    val sessionId: Long,
    val unitId: String,
    val itemIds: List<Long> = emptyList(),
    val startedAt: String,
    val status: String = "active",
)
