/*
 * Exposes the parent-side server operations (children, policies, time adjustments, messages,
 * pauses, usage, notifications and English submissions) as suspend functions that each return an
 * ApiResult. Nearly every method builds any request object from its arguments and runs the
 * ApiService call inside apiCall. The repository holds no state besides the api reference, so its
 * methods can be called in any order. A few methods reshape the result: resumeGuard drops the
 * payload, sendMessage unwraps the message, and the photo download skips apiCall to read raw bytes
 * itself.
 */
package com.brivafen.common.data.repository

import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.ApiService
import com.brivafen.common.data.remote.apiCall
import com.brivafen.common.data.remote.dto.AdjustTimeRequest
import com.brivafen.common.data.remote.dto.AdjustTimeResult
import com.brivafen.common.data.remote.dto.AdjustmentNoteRequest
import com.brivafen.common.data.remote.dto.AppLimitRequest
import com.brivafen.common.data.remote.dto.EnglishReviewRequest
import com.brivafen.common.data.remote.dto.InviteCodeDto
import com.brivafen.common.data.remote.dto.MarkMessagesReadRequest
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.PauseRequest
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.SendMessageRequest
import com.brivafen.common.data.remote.dto.UpdatePolicyRequest

class ParentRepository(private val api: ApiService) {
    suspend fun children() = apiCall { api.children() }

    suspend fun generateInvite(): ApiResult<InviteCodeDto> = apiCall { api.generateInvite() }

    suspend fun getPolicy(childUid: String): ApiResult<PolicyDto> = apiCall { api.getPolicy(childUid) }

    suspend fun updatePolicy(childUid: String, request: UpdatePolicyRequest): ApiResult<PolicyDto> =
        apiCall { api.updatePolicy(childUid, request) }

    suspend fun adjustTime(
        childUid: String,
        bonusMinutes: Int? = null,
        penaltyMinutes: Int? = null,
    ): ApiResult<AdjustTimeResult> = apiCall {
        // Both minute values are nullable and go into one request as given, so adjustTime(uid,
        // bonusMinutes = 15) sends a bonus of 15 with a null penalty.
        api.adjustTime(childUid, AdjustTimeRequest(bonusMinutes = bonusMinutes, penaltyMinutes = penaltyMinutes))
    }

    suspend fun childApps(childUid: String) = apiCall { api.childApps(childUid) }

    suspend fun adjustments(childUid: String, date: String? = null) =
        apiCall { api.adjustments(childUid, date) }

    /**
     * The note request is built with its defaults, so this method never supplies a note.
     */
    suspend fun cancelAdjustment(childUid: String, id: Long) =
        apiCall { api.cancelAdjustment(childUid, id, AdjustmentNoteRequest()) }

    /**
     * Uses the same default-built note request as cancelAdjustment.
     */
    suspend fun clearTodayAdjustments(childUid: String) =
        apiCall { api.clearTodayAdjustments(childUid, AdjustmentNoteRequest()) }

    suspend fun childHealth(childUid: String) = apiCall { api.childHealth(childUid) }

    suspend fun releaseChild(childUid: String) = apiCall { api.releaseChild(childUid) }

    /**
     * This calls api.resumeChild, not the pause endpoint that resumeChildPause uses; map { }
     * replaces the success value with Unit so callers only see success or failure.
     */
    suspend fun resumeGuard(childUid: String): ApiResult<Unit> =
        apiCall { api.resumeChild(childUid) }.map { }

    /**
     * With the defaults this asks for up to 50 messages after id 0, with latest false and no peer
     * filter.
     */
    suspend fun messages(peerUid: String? = null, sinceId: Long = 0, limit: Int = 50, latest: Boolean = false) =
        apiCall { api.messages(sinceId = sinceId, limit = limit, peerUid = peerUid, latest = latest) }

    suspend fun sendMessage(body: String, toUid: String? = null): ApiResult<MessageDto> =
        apiCall { api.sendMessage(SendMessageRequest(body = body), toUid = toUid) }.map { it.message }

    suspend fun markMessagesRead(lastId: Long, peerUid: String? = null) =
        apiCall { api.markMessagesRead(MarkMessagesReadRequest(lastId), peerUid = peerUid) }

    suspend fun pauseChild(childUid: String, minutes: Int? = null, note: String? = null): ApiResult<PauseStateDto> =
        apiCall { api.pauseChild(childUid, PauseRequest(minutes, note)) }

    suspend fun resumeChildPause(childUid: String): ApiResult<PauseStateDto> =
        apiCall { api.resumeChildPause(childUid) }

    suspend fun updateAppLimit(childUid: String, request: AppLimitRequest): ApiResult<PolicyDto> =
        apiCall { api.updateAppLimit(childUid, request) }

    suspend fun dailyUsage(childUid: String, start: String, end: String) =
        apiCall { api.dailyUsage(childUid, start, end) }

    suspend fun notifications() = apiCall { api.notifications() }

    suspend fun markAllRead() = apiCall { api.markRead() }

    suspend fun englishSubmissions(childUid: String, status: String = "pending", limit: Int = 20) =
        apiCall { api.englishSubmissions(childUid, status, limit) }

    /**
     * The endpoint returns a raw body, not a DTO, so this reads its bytes directly. The catch
     * covers both the request and the read, and photoErrorMessage turns the exception into the
     * failure text.
     */
    suspend fun englishSubmissionPhoto(submissionId: Long): ApiResult<ByteArray> = try {
        val body = api.englishSubmissionPhoto(submissionId)
        // use closes the body after the bytes are read, even if the read throws.
        body.use { ApiResult.Success(it.bytes()) }
    } catch (e: Exception) {
        ApiResult.Failure(photoErrorMessage(e), e)
    }

    suspend fun reviewEnglishSubmission(
        submissionId: Long,
        approved: Boolean,
        rewardMinutes: Int = 30,
        note: String? = null,
    ) = apiCall { api.reviewEnglishSubmission(submissionId, EnglishReviewRequest(approved, rewardMinutes, note)) }
}
