/*
 * Describes one submission; submissionId, childUid, unitId and createdAt are required, status
 * defaults to "pending", hasPhoto to true, and rewardMinutes, note and reviewedAt to null.
 */
package com.brivafen.common.data.remote.dto

data class EnglishSubmissionDto(
    val submissionId: Long,
    val childUid: String,
    val unitId: String,
    val unitTitle: String = "",
    val itemCount: Int = 0,
    val status: String = "pending",
    val rewardMinutes: Int? = null,
    val note: String? = null,
    val createdAt: String,
    val reviewedAt: String? = null,
    val hasPhoto: Boolean = true,
)
