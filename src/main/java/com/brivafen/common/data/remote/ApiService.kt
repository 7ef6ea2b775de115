/*
 * Declares the Retrofit endpoints that the parent and child sides call on one backend. They cover
 * accounts and binding, policies and pauses, usage and heartbeats, notifications and messages,
 * crash diagnostics, English study and manual time adjustments. Every method is a suspend
 * function. All but one decode into the ApiResponse wrapper; the parent's submission photo comes
 * back as a raw streamed ResponseBody. Paths have no leading slash, so Retrofit resolves each one
 * against the base URL's path.
 */
package com.brivafen.common.data.remote

import com.brivafen.common.data.remote.dto.AdjustTimeRequest
import com.brivafen.common.data.remote.dto.AdjustTimeResult
import com.brivafen.common.data.remote.dto.AdjustmentNoteRequest
import com.brivafen.common.data.remote.dto.AiChatRequest
import com.brivafen.common.data.remote.dto.AiChatResponse
import com.brivafen.common.data.remote.dto.ApiResponse
import com.brivafen.common.data.remote.dto.AppLimitRequest
import com.brivafen.common.data.remote.dto.AppReleaseDto
import com.brivafen.common.data.remote.dto.AppsReportRequest
import com.brivafen.common.data.remote.dto.AppsReportResult
import com.brivafen.common.data.remote.dto.AppsResponse
import com.brivafen.common.data.remote.dto.AuthPayload
import com.brivafen.common.data.remote.dto.BindRequest
import com.brivafen.common.data.remote.dto.BindResult
import com.brivafen.common.data.remote.dto.BreadcrumbsRequest
import com.brivafen.common.data.remote.dto.BreadcrumbsResult
import com.brivafen.common.data.remote.dto.ChildHealthResponse
import com.brivafen.common.data.remote.dto.ChildPolicyResponse
import com.brivafen.common.data.remote.dto.ChildStatusResponse
import com.brivafen.common.data.remote.dto.ChildrenResponse
import com.brivafen.common.data.remote.dto.CrashListResponse
import com.brivafen.common.data.remote.dto.CrashReportRequest
import com.brivafen.common.data.remote.dto.CrashReportResult
import com.brivafen.common.data.remote.dto.DailyUsageResponse
import com.brivafen.common.data.remote.dto.EnglishPlanDto
import com.brivafen.common.data.remote.dto.EnglishPlanSetRequest
import com.brivafen.common.data.remote.dto.EnglishReviewRequest
import com.brivafen.common.data.remote.dto.EnglishSessionDto
import com.brivafen.common.data.remote.dto.EnglishStartRequest
import com.brivafen.common.data.remote.dto.EnglishSubmissionDto
import com.brivafen.common.data.remote.dto.EnglishSubmissionsResponse
import com.brivafen.common.data.remote.dto.EnglishSubmitResponse
import com.brivafen.common.data.remote.dto.EnglishUnitDetailDto
import com.brivafen.common.data.remote.dto.EnglishUnitsResponse
import com.brivafen.common.data.remote.dto.HeartbeatRequest
import com.brivafen.common.data.remote.dto.HeartbeatResult
import com.brivafen.common.data.remote.dto.InviteCodeDto
import com.brivafen.common.data.remote.dto.LoginRequest
import com.brivafen.common.data.remote.dto.MarkMessagesReadRequest
import com.brivafen.common.data.remote.dto.MarkMessagesReadResponse
import com.brivafen.common.data.remote.dto.MarkReadRequest
import com.brivafen.common.data.remote.dto.MessageListResponse
import com.brivafen.common.data.remote.dto.NotificationsResponse
import com.brivafen.common.data.remote.dto.PauseRequest
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.PolicyDto
import com.brivafen.common.data.remote.dto.RegisterRequest
import com.brivafen.common.data.remote.dto.ReleaseResult
import com.brivafen.common.data.remote.dto.ResumeResult
import com.brivafen.common.data.remote.dto.SendMessageRequest
import com.brivafen.common.data.remote.dto.SendMessageResponse
import com.brivafen.common.data.remote.dto.TimeAdjustmentsResponse
import com.brivafen.common.data.remote.dto.UpdatePolicyRequest
import com.brivafen.common.data.remote.dto.UsageReportRequest
import com.brivafen.common.data.remote.dto.UsageReportResult
import com.brivafen.common.data.remote.dto.UserDto
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit builds the implementation from these annotations, so editing a path string or a
 * parameter annotation changes the request on the wire directly. Kotlin default arguments are
 * filled in by the caller before the proxy runs, so a default still reaches the server as an
 * ordinary value.
 */
interface ApiService {

    /**
     * register and login both yield AuthPayload; AuthInterceptor sends them with no Authorization
     * header while no token is stored or NoAuthRequests is active on the calling thread.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): ApiResponse<AuthPayload>

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<AuthPayload>

    @GET("api/auth/me")
    suspend fun me(): ApiResponse<UserDto>

    @POST("api/parent/generate-invite")
    suspend fun generateInvite(): ApiResponse<InviteCodeDto>

    @POST("api/child/bind")
    suspend fun bind(@Body body: BindRequest): ApiResponse<BindResult>

    @POST("api/parent/children/{childUid}/release")
    suspend fun releaseChild(@Path("childUid") childUid: String): ApiResponse<ReleaseResult>

    /**
     * updatePolicy and updateAppLimit both return a PolicyDto, so a caller has the server's policy
     * after the change without calling getPolicy again.
     */
    @PUT("api/parent/policy/{childUid}")
    suspend fun updatePolicy(
        @Path("childUid") childUid: String,
        @Body body: UpdatePolicyRequest,
    ): ApiResponse<PolicyDto>

    @GET("api/parent/policy/{childUid}")
    suspend fun getPolicy(@Path("childUid") childUid: String): ApiResponse<PolicyDto>

    /**
     * Unlike getPolicy, childPolicy and childStatus put no child id in the request, so only
     * headers such as Authorization can tell calls from different children apart.
     */
    @GET("api/child/policy")
    suspend fun childPolicy(): ApiResponse<ChildPolicyResponse>

    @GET("api/child/status")
    suspend fun childStatus(): ApiResponse<ChildStatusResponse>

    /**
     * resumeChild posts to .../resume and returns ResumeResult, while resumeChildPause posts to
     * .../pause/resume and returns PauseStateDto; the two are separate routes and must not be
     * swapped.
     */
    @POST("api/parent/children/{childUid}/resume")
    suspend fun resumeChild(@Path("childUid") childUid: String): ApiResponse<ResumeResult>

    @GET("api/parent/children")
    suspend fun children(): ApiResponse<ChildrenResponse>

    @GET("api/parent/children/{childUid}/apps")
    suspend fun childApps(@Path("childUid") childUid: String): ApiResponse<AppsResponse>

    @POST("api/child/apps/report")
    suspend fun reportApps(@Body body: AppsReportRequest): ApiResponse<AppsReportResult>

    @POST("api/child/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): ApiResponse<HeartbeatResult>

    @POST("api/usage/report")
    suspend fun reportUsage(@Body body: UsageReportRequest): ApiResponse<UsageReportResult>

    /**
     * start and end are required and are sent as given, with no formatting applied here, so
     * callers must pass them in the form the server accepts.
     */
    @GET("api/usage/{childUid}/daily")
    suspend fun dailyUsage(
        @Path("childUid") childUid: String,
        @Query("start") start: String,
        @Query("end") end: String,
    ): ApiResponse<DailyUsageResponse>

    @PUT("api/parent/policy/{childUid}/app-limit")
    suspend fun updateAppLimit(
        @Path("childUid") childUid: String,
        @Body body: AppLimitRequest,
    ): ApiResponse<PolicyDto>

    @GET("api/notifications")
    suspend fun notifications(
        @Query("limit") limit: Int = 50,
        @Query("unreadOnly") unreadOnly: Boolean? = null,
    ): ApiResponse<NotificationsResponse>

    /**
     * The result is a plain map of booleans, not a dedicated DTO; calling with no argument sends a
     * default-constructed MarkReadRequest.
     */
    @POST("api/notifications/read")
    suspend fun markRead(@Body body: MarkReadRequest = MarkReadRequest()): ApiResponse<Map<String, Boolean>>

    /**
     * Calling with no body sends a default PauseRequest(); the result type matches
     * resumeChildPause.
     */
    @POST("api/parent/children/{childUid}/pause")
    suspend fun pauseChild(
        @Path("childUid") childUid: String,
        @Body body: PauseRequest = PauseRequest(),
    ): ApiResponse<PauseStateDto>

    @POST("api/parent/children/{childUid}/pause/resume")
    suspend fun resumeChildPause(@Path("childUid") childUid: String): ApiResponse<PauseStateDto>

    /**
     * The recipient travels in the toUid query parameter, not in the body; leaving it null omits
     * the parameter.
     */
    @POST("api/messages")
    suspend fun sendMessage(
        @Body body: SendMessageRequest,
        @Query("toUid") toUid: String? = null,
    ): ApiResponse<SendMessageResponse>

    /**
     * sinceId, limit and latest have non-null defaults, so they are always sent: messages()
     * requests ?sinceId=0&limit=50&latest=false. Only peerUid is dropped when null.
     */
    @GET("api/messages")
    suspend fun messages(
        @Query("sinceId") sinceId: Long = 0,
        @Query("limit") limit: Int = 50,
        @Query("peerUid") peerUid: String? = null,
        @Query("latest") latest: Boolean = false,
    ): ApiResponse<MessageListResponse>

    @POST("api/messages/read")
    suspend fun markMessagesRead(
        @Body body: MarkMessagesReadRequest,
        @Query("peerUid") peerUid: String? = null,
    ): ApiResponse<MarkMessagesReadResponse>

    @GET("api/app/latest")
    suspend fun appLatest(@Query("app") app: String): ApiResponse<AppReleaseDto>

    // ===== 诊断 =====
    @GET("api/parent/children/{childUid}/health")
    suspend fun childHealth(@Path("childUid") childUid: String): ApiResponse<ChildHealthResponse>

    /**
     * Crash and breadcrumb uploads post under the child prefix; childCrashes reads the crash list
     * for a given childUid, with limit defaulting to 20.
     */
    @POST("api/child/crash")
    suspend fun uploadCrash(@Body body: CrashReportRequest): ApiResponse<CrashReportResult>

    @POST("api/child/breadcrumbs")
    suspend fun uploadBreadcrumbs(@Body body: BreadcrumbsRequest): ApiResponse<BreadcrumbsResult>

    @GET("api/child/children/{childUid}/crashes")
    suspend fun childCrashes(
        @Path("childUid") childUid: String,
        @Query("limit") limit: Int = 20,
    ): ApiResponse<CrashListResponse>

    // ===== 英语学习 =====
    @GET("api/child/english/units")
    suspend fun englishUnits(): ApiResponse<EnglishUnitsResponse>

    @GET("api/child/english/units/{unitId}")
    suspend fun englishUnitDetail(@Path("unitId") unitId: String): ApiResponse<EnglishUnitDetailDto>

    @POST("api/child/english/units/{unitId}/plan")
    suspend fun setEnglishPlan(
        @Path("unitId") unitId: String,
        @Body body: EnglishPlanSetRequest,
    ): ApiResponse<EnglishPlanDto>

    @POST("api/child/english/sessions")
    suspend fun startEnglishSession(@Body body: EnglishStartRequest): ApiResponse<EnglishSessionDto>

    @Multipart
    @POST("api/child/english/sessions/{sessionId}/photo")
    suspend fun uploadEnglishPhoto(
        @Path("sessionId") sessionId: Long,
        @Part photo: MultipartBody.Part,
    ): ApiResponse<EnglishSubmitResponse>

    /**
     * The payload type is nullable, so a response can decode with no submission and callers must
     * handle null.
     */
    @GET("api/child/english/submissions/latest")
    suspend fun latestEnglishSubmission(): ApiResponse<EnglishSubmissionDto?>

    /**
     * status defaults to "pending" and limit to 20, and both are always sent.
     */
    @GET("api/parent/children/{childUid}/english/submissions")
    suspend fun englishSubmissions(
        @Path("childUid") childUid: String,
        @Query("status") status: String = "pending",
        @Query("limit") limit: Int = 20,
    ): ApiResponse<EnglishSubmissionsResponse>

    @POST("api/parent/english/submissions/{submissionId}/review")
    suspend fun reviewEnglishSubmission(
        @Path("submissionId") submissionId: Long,
        @Body body: EnglishReviewRequest,
    ): ApiResponse<EnglishSubmissionDto>

    @GET("api/parent/english/submissions/{submissionId}/photo")
    @Streaming
    suspend fun englishSubmissionPhoto(@Path("submissionId") submissionId: Long): ResponseBody

    // 孩子的英语 AI 助教。
    @POST("api/child/ai/chat")
    suspend fun aiChat(@Body body: AiChatRequest): ApiResponse<AiChatResponse>

    /** 家长手动调整今日额度。 */
    @POST("api/parent/children/{childUid}/adjust-time")
    suspend fun adjustTime(
        @Path("childUid") childUid: String,
        @Body body: AdjustTimeRequest,
    ): ApiResponse<AdjustTimeResult>

    /**
     * A null date omits the parameter. The cancel and clear-today calls below return the same
     * TimeAdjustmentsResponse type, so one result type serves the list and both changes.
     */
    @GET("api/parent/children/{childUid}/adjustments")
    suspend fun adjustments(
        @Path("childUid") childUid: String,
        @Query("date") date: String? = null,
    ): ApiResponse<TimeAdjustmentsResponse>

    /** 单条取消：撤销那次调整。 */
    @POST("api/parent/children/{childUid}/adjustments/{id}/cancel")
    suspend fun cancelAdjustment(
        @Path("childUid") childUid: String,
        @Path("id") id: Long,
        @Body body: AdjustmentNoteRequest = AdjustmentNoteRequest(),
    ): ApiResponse<TimeAdjustmentsResponse>

    /** 一键清空今日调整。 */
    @POST("api/parent/children/{childUid}/adjustments/clear-today")
    suspend fun clearTodayAdjustments(
        @Path("childUid") childUid: String,
        @Body body: AdjustmentNoteRequest = AdjustmentNoteRequest(),
    ): ApiResponse<TimeAdjustmentsResponse>
}
