package com.brivafen.child.service

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * 前台用量采集：UsageStatsManager 的前台切换事件 → [ForegroundEvent] → [UsageTimeline] 折叠成
 * 每个包的前台毫秒数。需要「使用情况访问权限」。
 */
class UsageTracker(private val context: Context) {

    /** 是否已授予「使用情况访问权限」；查询失败按未授予处理。 */
    fun hasUsagePermission(): Boolean = runCatching {
        val ops = context.getSystemService(AppOpsManager::class.java)
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops?.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops?.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        mode == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    /** 打开系统「使用情况访问权限」设置页。 */
    fun openUsageSettings() {
        context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * [from]..[to] 之间每个包的前台毫秒数，落在 [exclusions]（如暂停窗口）内的时间不计。
     * 事件从 [from] 之前 [LOOKBACK_MS] 起取，跨过 [from] 仍在前台的应用从 [from] 起算；
     * 到 [to] 仍在前台的应用计到 [to]。
     */
    fun foregroundMs(from: Long, to: Long, exclusions: List<LongRange> = emptyList()): Map<String, Long> =
        foregroundMs(listOf(from until to), exclusions).single()

    /** 同上，对每个窗口 [from, to) 各算一份；事件只向系统读取一次。 */
    fun foregroundMs(windows: List<LongRange>, exclusions: List<LongRange> = emptyList()): List<Map<String, Long>> {
        if (windows.isEmpty()) return emptyList()
        val all = events(windows.minOf { it.first } - LOOKBACK_MS, windows.maxOf { it.last + 1 })
        return windows.map { w ->
            val from = w.first
            val to = w.last + 1
            val inWindow = all.filter { it.ts >= from - LOOKBACK_MS && it.ts < to }
            UsageTimeline.snapshot(UsageTimeline.applyAll(UsageTimeline.EMPTY, inWindow, from, exclusions), to, from, exclusions)
        }
    }

    private fun events(from: Long, to: Long): List<ForegroundEvent> {
        val usm = context.getSystemService(UsageStatsManager::class.java) ?: return emptyList()
        val events = usm.queryEvents(from, to) ?: return emptyList()
        val out = mutableListOf<ForegroundEvent>()
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            val type = when (e.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> ForegroundEventType.RESUMED
                UsageEvents.Event.ACTIVITY_PAUSED -> ForegroundEventType.PAUSED
                else -> continue
            }
            out.add(ForegroundEvent(e.timeStamp, e.packageName, type))
        }
        return out
    }

    private companion object {
        /** 往前多取一天的事件，接上跨过起点仍在前台的应用。 */
        const val LOOKBACK_MS = 24 * 60 * 60_000L
    }
}
