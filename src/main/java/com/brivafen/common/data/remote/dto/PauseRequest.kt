/*
 * Carries optional minutes and an optional note, both null when omitted.
 */
package com.brivafen.common.data.remote.dto

data class PauseRequest(
    val minutes: Int? = null,
    val note: String? = null,
)
