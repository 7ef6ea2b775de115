package com.brivafen.common.data.remote.dto

/**
 * 孩子设备的健康状态响应。
 *
 * [health] 为 null 表示尚未上报过健康状态。
 */
data class ChildHealthResponse(
    val childUid: String,
    val health: DeviceHealthDto? = null,
    val offlineThresholdMs: Long = 3 * 60_000L
)
