/*
 * Wraps a list of submissions that is empty when none is given.
 */
package com.brivafen.common.data.remote.dto

data class EnglishSubmissionsResponse(
    val submissions: List<EnglishSubmissionDto> = emptyList(),
)
