/*
 * Keeps today's parent-pause intervals in SharedPreferences so offline checks can tell whether a
 * moment falls inside a pause. markPaused and markResumed each read the list through loadToday,
 * change it and write it back with save, while ranges only reads it and clips each interval to the
 * given time. All three hold the same lock around the whole read-modify-write. The first load on a
 * new local date rewrites the stored list: windows that ended before midnight are dropped, and the
 * rest are moved to start at midnight.
 */
package com.brivafen.child.service

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.util.Calendar

/**
 * 离线期间**父端暂停窗口**的本地账本——决定离线兜底时哪些时刻要硬锁屏。
 *
 * 账本按区间记录暂停，tick 每次现查「now 是否落在已知暂停区间」，离线也能自己解除、自己再上锁。
 * - [markPaused]：连续同 window 续扩，不连续才开新一段。
 * - [markResumed]：收口仍在生效的窗口。
 *
 * 跨天：window 只存今天。[loadToday] 检测 date 变化 → 丢弃午夜前已收口的窗，其余区间的起点
 * clamp 到今天本地 00:00（`Calendar.getInstance()`）。
 */
class PauseWindows(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Guards the load, change and save sequence so that two concurrent calls cannot overwrite each
     * other's update.
     */
    private val lock = Any()

    /**
     * 标记暂停：末段在 [at] 仍生效则续扩，否则开新一段。
     * - [until] null → 末段改为开放；
     * - [until] 非 null → 续扩时只在结束点变化时才写盘。
     */
    fun markPaused(at: Long, until: Long?) {
        synchronized(lock) {
            val windows = loadToday()
            val last = windows.lastOrNull()
            // Example: with a last window [100, 200], at=150 extends that window, but at=250
            // starts a new one.
            if (last == null || !last.isActiveAt(at)) {
                // 非连续暂停 → 新窗：until 为 null 则开放（OPEN），否则 [at, until]。
                windows.add(Window(at, until ?: OPEN))
                save(windows)
                return
            }
            // 末段 active：新 until open → open；末段已 open → until；否则 max(until, prevEnd)
            val newEnd = when {
                until == null -> OPEN
                last.isOpen() -> until
                else -> maxOf(until, last.end)
            }
            if (newEnd != last.end) {
                windows[windows.size - 1] = last.copy(end = newEnd)
                save(windows)
            }
        }
    }

    /**
     * 把在 [at] 仍生效的窗口收口到 [at]（不早于该窗口自身的 start）。
     */
    fun markResumed(at: Long) = synchronized(lock) {
        val windows = loadToday()
        var changed = false
        // Every window still active at that moment is closed, not only the last one.
        for (i in windows.indices) {
            val w = windows[i]
            if (!w.isActiveAt(at)) continue
            windows[i] = w.copy(end = maxOf(at, w.start)) // 不越过自身 start（被 clamp 到午夜后的末段）
            changed = true
        }
        if (changed) save(windows)
    }

    /** 今天已知暂停区间截到 [now] 的 [start, min(now, end)) 列表，给兜底逐分钟判定用。 */
    fun ranges(now: Long): List<LongRange> = synchronized(lock) {
        loadToday().mapNotNull { w ->
            val end = if (w.isOpen()) now else minOf(now, w.end)
            // Windows that start at or after the cut-off are dropped, and `until` makes the end
            // exclusive.
            if (end <= w.start) null else w.start until end
        }
    }

    // ── 内部 ─────────────────────────────────────────────

    private fun loadToday(): MutableList<Window> {
        val raw = prefs.getString(KEY_WINDOWS, null)
        val (storedDate, windows) = parse(raw)
        val today = LocalDate.now().toString()
        if (storedDate == today) return windows.toMutableList()
        // 跨天：今天 0 点前已收口的窗作废；其余区间 clamp 到 [今天0点, end)。
        val start00 = startOfToday()
        val kept = windows
            .filter { it.isOpen() || it.end > start00 }
            .map { it.copy(start = maxOf(it.start, start00)) }
            .toMutableList()
        // Saving stamps today's date, so the clamping runs only once per day.
        save(kept)
        return kept
    }

    private fun startOfToday(): Long {
        val c = Calendar.getInstance()
        // Calendar.getInstance uses the default time zone, so "midnight" is local midnight.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun save(windows: List<Window>) {
        // Stored as "date|start,end;start,end", where an end of OPEN marks an unfinished pause.
        val body = windows.joinToString(";") { "${it.start},${it.end}" }
        runCatching {
            prefs.edit().putString(KEY_WINDOWS, "${LocalDate.now()}|$body").apply()
        }.onFailure { Diagnostics.swallowed("PauseWindows/save", it) }
    }

    private fun parse(raw: String?): Pair<String, List<Window>> {
        // An empty date never equals today, so a first load takes the new-day path and saves an
        // empty list.
        if (raw.isNullOrBlank()) return "" to emptyList()
        val date = raw.substringBefore('|')
        val body = raw.substringAfter('|', "")
        // Entries that do not split into exactly two numbers are skipped instead of failing the
        // whole load.
        val windows = if (body.isEmpty()) emptyList() else body.split(';').mapNotNull {
            val parts = it.split(',')
            if (parts.size != 2) return@mapNotNull null
            val s = parts[0].toLongOrNull() ?: return@mapNotNull null
            val e = parts[1].toLongOrNull() ?: return@mapNotNull null
            Window(s, e)
        }
        return date to windows
    }

    private data class Window(val start: Long, val end: Long) {
        fun isOpen() = end == OPEN
        /** 在 [at] 仍生效（开放，或结束点晚于 [at]）。 */
        fun isActiveAt(at: Long) = isOpen() || at < end
    }

    private companion object {
        const val PREF_NAME = "pause_windows"
        const val KEY_WINDOWS = "windows"
        const val OPEN = -1L
    }
}
