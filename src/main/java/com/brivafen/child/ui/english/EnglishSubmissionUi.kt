/*
 * Holds one English submission for display. It derives the pending, approved and rejected flags by
 * matching the trimmed, lowercased status against three fixed word sets. It then builds the status
 * and reward labels from those flags.
 */
package com.brivafen.child.ui.english

data class EnglishSubmissionUi(
    val submissionId: String,
    val unitId: String,
    val unitTitle: String,
    val itemCount: Int,
    val status: String,
    val rewardMinutes: Int,
    val note: String?,
    val createdAt: String?,
    val reviewedAt: String?,
    val hasPhoto: Boolean
) {
    /**
     * Recomputed on each access, so " Approved " becomes "approved" and the server's spacing and
     * case do not matter.
     */
    private val normalizedStatus: String
        get() = status.trim().lowercase()

    val isPending: Boolean
        get() = normalizedStatus in PENDING_STATUSES

    val isApproved: Boolean
        get() = normalizedStatus in APPROVED_STATUSES

    val isRejected: Boolean
        get() = normalizedStatus in REJECTED_STATUSES

    /**
     * Approval is checked before rejection. A status that matches no set falls into the waiting
     * text, the same as a pending one. Minutes are shown only when they are above zero, so 0 gives
     * the bare approved text.
     */
    val statusText: String
        get() = when {
            isApproved -> if (rewardMinutes > 0) "已通过 +$rewardMinutes 分钟" else "已通过"
            isRejected -> "家长看过了，再看看备注"
            else -> "已提交，等家长看"
        }

    val rewardText: String?
        get() = if (isApproved && rewardMinutes > 0) "+$rewardMinutes 分钟" else null

    private companion object {
        val PENDING_STATUSES = setOf("pending", "submitted", "waiting", "reviewing")
        val APPROVED_STATUSES = setOf("approved", "passed", "accepted", "ok", "reviewed")
        val REJECTED_STATUSES = setOf("rejected", "denied", "failed", "returned")
    }
}
