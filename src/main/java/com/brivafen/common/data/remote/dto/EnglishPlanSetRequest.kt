/*
 * Holds the one required mode string for setting an English plan.
 */
package com.brivafen.common.data.remote.dto

data class EnglishPlanSetRequest(
    val mode: String,
)
