/*
 * Holds a submission's id, status and item count, with no defaults.
 */
package com.brivafen.common.data.remote.dto

data class EnglishSubmitResponse(
    val submissionId: Long,
    val status: String,
    val itemCount: Int,
)
