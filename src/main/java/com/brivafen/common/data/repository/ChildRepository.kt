/*
 * Wraps the child-side API calls, turning each into an ApiResult through apiCall, and keeps local
 * state in step with successful responses. A successful bind or resolveBinding stores the bound
 * child uid in the token store. A successful policy fetch is written as JSON into the policy
 * cache, and cachedPolicy later reads it back using that stored uid. Installed apps are cached
 * locally, and reportApps marks them reported only after the server accepts the upload. Several
 * methods reshape results, keeping one field of the success payload and passing failures through
 * unchanged.
 */
package com.brivafen.common.data.repository

import com.google.gson.Gson
import com.brivafen.common.data.local.AppDatabase
import com.brivafen.common.data.local.InstalledAppRecord
import com.brivafen.common.data.local.PolicyCache
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.ApiService
import com.brivafen.common.data.remote.apiCall
import com.brivafen.common.data.remote.dto.AiChatMessageDto
import com.brivafen.common.data.remote.dto.AiChatRequest
import com.brivafen.common.data.remote.dto.AppsReportRequest
import com.brivafen.common.data.remote.dto.AppsReportResult
import com.brivafen.common.data.remote.dto.BindRequest
import com.brivafen.common.data.remote.dto.BindResult
import com.brivafen.common.data.remote.dto.ChildPolicyResponse
import com.brivafen.common.data.remote.dto.ChildStatusResponse
import com.brivafen.common.data.remote.dto.EnglishPlanDto
import com.brivafen.common.data.remote.dto.EnglishPlanSetRequest
import com.brivafen.common.data.remote.dto.EnglishSessionDto
import com.brivafen.common.data.remote.dto.EnglishStartRequest
import com.brivafen.common.data.remote.dto.EnglishSubmissionDto
import com.brivafen.common.data.remote.dto.EnglishSubmitResponse
import com.brivafen.common.data.remote.dto.EnglishUnitDetailDto
import com.brivafen.common.data.remote.dto.EnglishUnitsResponse
import com.brivafen.common.data.remote.dto.InstalledAppDto
import com.brivafen.common.data.remote.dto.MarkMessagesReadRequest
import com.brivafen.common.data.remote.dto.MarkMessagesReadResponse
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.MessageListResponse
import com.brivafen.common.data.remote.dto.SendMessageRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ChildRepository(
    private val api: ApiService,
    private val db: AppDatabase,
    private val tokenStore: TokenStore
) {

    /**
     * One Gson instance both writes and reads the policy cache, so the JSON that policy() stores
     * has the shape that cachedPolicy parses.
     */
    private val gson = Gson()

    suspend fun bind(code: String): ApiResult<BindResult> {
        val result = apiCall { api.bind(BindRequest(code)) }
        if (result is ApiResult.Success) {
            // The uid is saved only on success, so a failed bind leaves any previously stored uid
            // in place.
            tokenStore.saveBoundChild(result.data.childUid)
        }
        return result
    }

    suspend fun status(): ApiResult<ChildStatusResponse> = apiCall { api.childStatus() }

    /**
     * Returns true only when the server reports the child as bound; any failure, including a
     * network error, counts as unbound. A bound response with a null childUid still returns true
     * but does not change the stored uid.
     */
    suspend fun resolveBinding(): Boolean {
        return when (val result = apiCall { api.childStatus() }) {
            is ApiResult.Success -> {
                if (result.data.bound) {
                    result.data.childUid?.let { tokenStore.saveBoundChild(it) }
                    true
                } else {
                    false
                }
            }

            else -> false
        }
    }

    /**
     * Forwards the arguments to api.messages, always passing null as the third argument.
     */
    suspend fun messages(sinceId: Long = 0, limit: Int = 50, latest: Boolean = false): ApiResult<MessageListResponse> {
        return apiCall { api.messages(sinceId, limit, null, latest) }
    }

    suspend fun sendMessage(body: String, toUid: String? = null): ApiResult<MessageDto> {
        // On success only the message inside the response is returned; a failure is passed through
        // as is.
        return when (val result = apiCall { api.sendMessage(SendMessageRequest(body = body), toUid) }) {
            is ApiResult.Success -> ApiResult.Success(result.data.message)
            is ApiResult.Failure -> result
        }
    }

    suspend fun markMessagesRead(lastId: Long, peerUid: String? = null): ApiResult<MarkMessagesReadResponse> {
        return apiCall { api.markMessagesRead(MarkMessagesReadRequest(lastId = lastId), peerUid) }
    }

    suspend fun policy(): ApiResult<ChildPolicyResponse> {
        val result = apiCall { api.childPolicy() }
        if (result is ApiResult.Success) {
            // The row is keyed by the childUid in the policy payload and holds the whole response,
            // policy and status together. cachedPolicy looks it up by the uid in the token store,
            // so the two uids must match for a hit.
            db.policyDao().put(
                PolicyCache(
                    childUid = result.data.policy.childUid,
                    json = gson.toJson(result.data)
                )
            )
        }
        return result
    }

    suspend fun cachedPolicy(): ChildPolicyResponse? {
        val childUid = tokenStore.boundChildUid() ?: return null
        val cached = db.policyDao().get(childUid) ?: return null
        // A Gson parse error becomes null through getOrNull. Gson can also leave non-null Kotlin
        // fields null, which is why policy and status are checked explicitly.
        val parsed = runCatching { gson.fromJson(cached.json, ChildPolicyResponse::class.java) }.getOrNull()
        // An unreadable or incomplete cache entry is dropped
        if (parsed?.policy == null || parsed.status == null) {
            // Wrapped in runCatching so that a failing clear still ends in a null return.
            runCatching { db.policyDao().clear() }
            return null
        }
        return parsed
    }

    suspend fun reportApps(apps: List<InstalledAppDto>): ApiResult<AppsReportResult> {
        val result = apiCall { api.reportApps(AppsReportRequest(apps = apps)) }
        if (result is ApiResult.Success) {
            // Marks exactly the packages that were sent, and only after success. After a failed
            // upload they stay unreported, so unreportedInstalledApps returns them again for a
            // retry.
            db.usageDao().markInstalledReported(apps.map { it.packageName })
        }
        return result
    }

    suspend fun cacheInstalledApps(apps: List<InstalledAppRecord>) {
        db.usageDao().upsertInstalledApps(apps)
    }

    suspend fun unreportedInstalledApps(): List<InstalledAppRecord> = db.usageDao().unreportedInstalledApps()

    suspend fun englishUnits(): ApiResult<EnglishUnitsResponse> = apiCall { api.englishUnits() }

    suspend fun englishUnitDetail(unitId: String): ApiResult<EnglishUnitDetailDto> {
        return apiCall { api.englishUnitDetail(unitId) }
    }

    suspend fun setEnglishPlan(unitId: String, mode: String): ApiResult<EnglishPlanDto> {
        return apiCall { api.setEnglishPlan(unitId, EnglishPlanSetRequest(mode)) }
    }

    /**
     * By default no items are chosen and the mode is "auto".
     */
    suspend fun startEnglishSession(
        unitId: String,
        itemIds: List<Long> = emptyList(),
        mode: String = "auto"
    ): ApiResult<EnglishSessionDto> {
        return apiCall { api.startEnglishSession(EnglishStartRequest(unitId = unitId, itemIds = itemIds, mode = mode)) }
    }

    suspend fun submitEnglishPhoto(
        sessionId: Long,
        bytes: ByteArray,
        mimeType: String = "image/jpeg"
    ): ApiResult<EnglishSubmitResponse> {
        // Picks the extension by substring: "image/png" gives png, "image/webp" gives webp, and
        // anything else, including the default "image/jpeg", gives jpg.
        val ext = when {
            mimeType.contains("png", ignoreCase = true) -> "png"
            mimeType.contains("webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
        // toMediaTypeOrNull returns null for an unparsable MIME type, and the body then has no
        // content type.
        val body = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        // The form field is "photo". For session 42 with a JPEG the filename is "english-42.jpg".
        val part = MultipartBody.Part.createFormData("photo", "english-$sessionId.$ext", body)
        return apiCall { api.uploadEnglishPhoto(sessionId, part) }
    }

    suspend fun latestEnglishSubmission(): ApiResult<EnglishSubmissionDto?> {
        // Only a Failure whose message equals EMPTY_DATA_MESSAGE becomes Success(null); every
        // other result is returned unchanged.
        return when (val result = apiCall { api.latestEnglishSubmission() }) {
            is ApiResult.Failure -> {
                // An empty server payload means there is no submission yet
                if (result.message == EMPTY_DATA_MESSAGE) ApiResult.Success(null) else result
            }

            else -> result
        }
    }

    suspend fun chatWithAi(messages: List<AiChatMessageDto>): ApiResult<String> {
        // Only the reply text of a successful response is kept.
        return when (val result = apiCall { api.aiChat(AiChatRequest(messages)) }) {
            is ApiResult.Success -> ApiResult.Success(result.data.reply)
            is ApiResult.Failure -> result
        }
    }
}
