/*
 * Reports the device's permission and blocking flags in one heartbeat; the version and screen
 * fields default to null, and exact alarm access defaults to false.
 */
package com.brivafen.common.data.remote.dto

data class HeartbeatRequest(
    val accessibilityEnabled: Boolean,
    val overlayGranted: Boolean,
    val usageAccessGranted: Boolean,
    val adminActive: Boolean,
    val deviceOwner: Boolean,
    val batteryIgnored: Boolean,
    val blockingActive: Boolean,
    val appVersion: String? = null,
    val appVersionCode: Int? = null,
    val screenOn: Boolean? = null,
    // 上报是否具备精确闹钟权限
    val exactAlarmGranted: Boolean = false,
)
