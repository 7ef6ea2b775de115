package com.brivafen.common.data.remote.dto

// 设备端崩溃上报 DTO
data class CrashReportRequest(
    val appVersionCode: Int? = null,
    val appVersionName: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    val sdkInt: Int? = null,
    val androidRelease: String? = null,
    val romFingerprint: String? = null,
    val processName: String? = null,
    val threadName: String? = null,
    val exceptionClass: String? = null,
    val exceptionMessage: String? = null,
    val stack: String,
    val occurredAt: String? = null,
)
