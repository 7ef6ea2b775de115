package com.brivafen.common.data.remote.dto

/**
 * 单条崩溃记录。
 */
data class CrashRecordDto(
    val id: Long = 0,
    val appVersionCode: Int? = null,
    val appVersionName: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    val sdkInt: Int? = null,
    val androidRelease: String? = null,
    val processName: String? = null,
    val threadName: String? = null,
    val exceptionClass: String? = null,
    val exceptionMessage: String? = null,
    val stack: String? = null,
    val occurredAt: String? = null,
    val receivedAt: String? = null
)
