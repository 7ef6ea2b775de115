package com.brivafen.common.data.remote.dto

// 心跳响应：recovered=true 表示设备已恢复在线。
data class HeartbeatResult(
    val received: Boolean = true,
    val recovered: Boolean = false,
)
