/*
 * Request body that asks to add bonus or penalty minutes, both optional and null by default.
 */
package com.brivafen.common.data.remote.dto

data class AdjustTimeRequest(
    val bonusMinutes: Int? = null,
    val penaltyMinutes: Int? = null
)
