package com.brivafen.common.data.remote.dto

/**
 * 孩子设备的保护状态：在线情况，以及影响保护能力的各项系统开关。
 */
data class DeviceHealthDto(
    val online: Boolean = false,
    val lastHeartbeatAt: String? = null,
    val secondsSinceHeartbeat: Int = 0,
    val accessibilityEnabled: Boolean = false,
    val overlayGranted: Boolean = false,
    val usageAccessGranted: Boolean = false,
    val adminActive: Boolean = false,
    val deviceOwner: Boolean = false,
    val batteryIgnored: Boolean = false,
    val blockingActive: Boolean = false,
    val appVersion: String? = null,
    val appVersionCode: Int? = null,
    val screenOn: Boolean? = null,
    val exactAlarmGranted: Boolean = false,
    val offlineThresholdMs: Long = 3 * 60_000L,
    val protectionLevel: String = "offline"
)
