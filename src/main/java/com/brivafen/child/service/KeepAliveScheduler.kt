/*
 * Sets up two independent wake-up paths that call back into the app. One is a persisted periodic
 * JobScheduler job aimed at ReviveJobService. The other is three one-shot elapsed-realtime alarms
 * that broadcast ACTION_REVIVE to ReviveReceiver. start schedules the job and then the alarms.
 * ensureGuardianRunning renews the alarms, registers the job only if none is pending, and then
 * either starts GuardianService or asks it for a heartbeat, depending on
 * GuardianService.isRunning. The object keeps no state beyond constants; each alarm is kept apart
 * only by its request code.
 */
package com.brivafen.child.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * 拉活调度中枢：JobScheduler 周期任务 + AlarmManager 三档闹铃双保险。
 *
 * 任何一条拉活链路跑到这里，都先确认主服务是否还在，是则仅发一次心跳；
 * 否则重新拉起主服务。
 *
 * 这里只做很轻的调度，不阻塞调用线程。
 */
object KeepAliveScheduler {

    /** 调度任务的 JobScheduler 唯一 ID。 */
    private const val JOB_ID = 8801

    /** AlarmManager 三组闹铃的 request code 基准；每组之间隔开，避免 PendingIntent 被复用。 */
    private const val ALARM_REQUEST_BASE = 8802

    /** 闹铃三档（毫秒，从现在计起）：1 分钟、4 分钟、11 分钟。 */
    private val ALARM_OFFSETS_MS = longArrayOf(60_000L, 240_000L, 660_000L)

    /** 拉活流程的统一 tag，方便在 logcat 里 grep。 */
    private const val TAG = "KeepAlive"

    /** 触发闹铃时附带的 action，由 [ReviveReceiver] 接收识别。 */
    const val ACTION_REVIVE = "com.brivafen.child.action.REVIVE"

    /**
     * 一站式启动：注册系统级 JobService 周期任务 + 铺三档闹铃。
     *
     * 各步骤内部捕获异常，不向上抛。
     */
    fun start(context: Context) {
        // The two calls do not depend on each other, so if the job step fails or returns early the
        // alarms are still set.
        scheduleJob(context)
        scheduleAlarms(context)
    }

    /**
     * 注册周期性 JobScheduler 任务，确保系统也会按时唤醒我们的 JobService。
     *
     * - `setPersisted(true)` 让系统在设备重启后还能持续调度。
     * - 周期 15 分钟（`JobInfo.getMinPeriodMillis` 的下限）。
     */
    fun scheduleJob(context: Context) {
        // If the service is unavailable, the method returns without logging, so neither the job
        // nor a failure message appears.
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        // 已注册时不重复注册；查询失败则按未注册处理。
        val already = runCatching { scheduler.getPendingJob(JOB_ID) }
            .getOrNull()
        // Skipping when a job with this ID is pending keeps its current period running, since
        // scheduling again under the same ID would replace it.
        if (already != null) return
        // The period is 15 × 60,000 = 900,000 ms.
        val info = JobInfo.Builder(JOB_ID, ComponentName(context, ReviveJobService::class.java))
            .setPersisted(true)
            .setPeriodic(15 * 60_000L)
            .build()
        runCatching { scheduler.schedule(info) }
            .onFailure { Log.e(TAG, "注册拉活任务失败: ${it.message}") }
    }

    /**
     * 注册三档一次性闹铃作为兜底。
     *
     * 允许精确闹铃时使用 `setExactAndAllowWhileIdle`（Doze 中也会触发）；否则
     * 使用 `setAndAllowWhileIdle`，让闹铃按系统合并策略走。
     *
     * 每次都重新发 PendingIntent（FLAG_UPDATE_CURRENT），覆盖潜在的旧任务。
     */
    fun scheduleAlarms(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // The elapsedRealtime base matches ELAPSED_REALTIME_WAKEUP and counts time spent asleep,
        // so wall-clock changes do not shift the alarms.
        val now = SystemClock.elapsedRealtime()
        val exact = canScheduleExactAlarms(context)

        // 未授权「精确闹钟」时仍用 setAndAllowWhileIdle 铺三连。
        ALARM_OFFSETS_MS.forEachIndexed { index, offset ->
            val pi = alarmPendingIntent(context, ALARM_REQUEST_BASE + index)
            // For example, if now = 1,000,000, index 2 gives triggerAt = 1,660,000.
            val triggerAt = now + offset
            runCatching {
                if (exact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                }
            }.onFailure { Log.e(TAG, "设置拉活闹铃失败（第 ${index + 1} 枚）: ${it.message}") }
        }
    }

    /**
     * 判断系统是否允许精确闹铃。
     *
     * - API < 31：恒为 true（不需要显式授权）。
     * - API 31+ 且未授权或查询失败：返回 false，调用方应改用 setAndAllowWhileIdle 走宽松路径。
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // S is API 31. Below it, the exact path is always chosen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return runCatching {
            val am = context.getSystemService(AlarmManager::class.java)
            am != null && am.canScheduleExactAlarms()
        }.getOrDefault(false)
    }

    /**
     * 构造一个指向 [ReviveReceiver] 的 PendingIntent；每档闹铃用不同的 request code 区分，
     * 否则 [FLAG_UPDATE_CURRENT] 会让三档闹铃互相覆盖。
     */
    private fun alarmPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, ReviveReceiver::class.java).apply {
            action = ACTION_REVIVE
        }
        // Reusing a request code returns the same PendingIntent. Setting an alarm with an equal
        // PendingIntent replaces the earlier one, so each scheduleAlarms call pushes all three
        // alarms forward instead of stacking them.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * 续期闹铃与周期任务，并保证主服务还活着——若不在跑就重新拉起。
     */
    fun ensureGuardianRunning(context: Context) {
        // 1) 续期三档闹铃
        scheduleAlarms(context)
        // 2) 注册周期任务（已注册则跳过）
        scheduleJob(context)
        // 3) 主服务没在跑就重新拉起；在跑则请求一次心跳
        if (!GuardianService.isRunning()) {
            // This is logged at error level so the restart stands out under TAG.
            Log.e(TAG, "守护服务未运行，重新拉起")
            GuardianService.start(context)
        } else {
            GuardianService.requestHeartbeat(context)
        }
    }
}
