/*
 * Start request that needs a unitId; itemIds defaults to empty and mode to "auto".
 */
package com.brivafen.common.data.remote.dto

data class EnglishStartRequest(
    val unitId: String,
    val itemIds: List<Long> = emptyList(),
    val mode: String = "auto",
)
