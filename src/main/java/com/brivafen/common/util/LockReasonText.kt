package com.brivafen.common.util

/**
 * 锁定原因 → 可读文案（服务端 status.reason 与 OfflinePolicy 给出的 reason）。
 * 未知或为空的 reason 回落通用文案，不把原始字段暴露出来。
 */
fun lockReasonText(reason: String?): String = when (reason) {
    "paused_by_parent", "pause_locked" -> "家长暂停了使用"
    "downtime" -> "现在是休息时间"
    "daily_limit_reached" -> "今天的时长已用完"
    "outside_slot" -> "现在不在可用时段"
    "slot_limit_reached" -> "这个时段的时长已用完"
    else -> "现在不能使用"
}
