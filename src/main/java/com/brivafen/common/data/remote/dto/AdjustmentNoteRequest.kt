/*
 * Request body that holds an optional note for an adjustment.
 */
package com.brivafen.common.data.remote.dto

data class AdjustmentNoteRequest(
    val note: String? = null
)
