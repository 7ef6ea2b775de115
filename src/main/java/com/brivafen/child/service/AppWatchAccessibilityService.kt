/*
 * Blocks disallowed foreground apps in real time from accessibility window events: each event's
 * package goes either to the pause lock or to BlockPolicy, and a block sends the device home and
 * shows a lock page or overlay through AppBlocker. onServiceConnected must run first, as it
 * creates the blocker and caches the launcher package and always-allowed set that every check
 * reads. GuardianState is shared both ways: its paused and blocking flags steer event handling,
 * and the handlers write back blocking and the last blocked app and reason. A watchdog coroutine
 * restarts GuardianService and reschedules keep-alive work until onDestroy cancels the scope.
 */
package com.brivafen.child.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 实时前台应用拦截（无障碍窗口事件）。
 *
 * 无障碍事件由系统推送，切换后立刻拿到前台包名，无需轮询。
 *
 *  - 切到不允许的前台应用 → 立刻回到桌面 → 显示阻断页/锁定页
 *  - 切到超额应用 → 立刻阻断，**不倒计时**，点开直接拦住
 *  - 切回白名单/桌面 → 自动解除
 *
 * 同时顺带看护守护服务与保活调度。需家长在系统设置手动开启一次。
 */
class AppWatchAccessibilityService : AccessibilityService() {

    /**
     * Set only in onServiceConnected; every handler below assumes it already exists.
     */
    private lateinit var blocker: AppBlocker
    private var homePackage: String? = null
    private var alwaysAllow: Set<String> = emptySet()
    /**
     * SupervisorJob keeps the scope alive if one child fails; onDestroy cancels it, which stops
     * the watchdog.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Last foreground package handled, used to drop repeat events for the same package.
     */
    private var lastEvaluated: String? = null
    // 上次拉起锁定页的时刻，用于暂停锁定下的节流。
    private var lastLockScreenAtMs = 0L

    override fun onServiceConnected() {
        Diagnostics.breadcrumb("无障碍服务 onServiceConnected 进入")
        super.onServiceConnected()
        blocker = AppBlocker(this)
        homePackage = blocker.homePackage()
        alwaysAllow = blocker.alwaysAllowPackages()
        GuardianState.accessibilityGranted = true
        GuardianService.start(this)
        KeepAliveScheduler.start(this)
        startWatchdog()
        Log.e(TAG, "无障碍服务已连接：实时拦截 + 看门狗就绪（桌面=$homePackage）")
        Diagnostics.breadcrumb("无障碍服务 onServiceConnected 结束")
        // 连接后尽快上报诊断信息。
        DiagnosticsUploader.flushSoon(this)
    }

    /**
     * 无障碍服务看门狗：定期检查前台守护服务 GuardianService，缺席时重新拉起，
     * 并重新安排 JobScheduler 与 AlarmManager 保活。
     */
    private fun startWatchdog() {
        // delay sits outside runCatching, so cancellation during the 20-second wait ends the loop
        // instead of being swallowed.
        scope.launch {
            while (isActive) {
                runCatching {
                    if (!GuardianService.isRunning()) {
                        Log.e(TAG, "看门狗发现守护服务缺席，重新拉起")
                        GuardianService.start(this@AppWatchAccessibilityService)
                    }
                    KeepAliveScheduler.scheduleJob(this@AppWatchAccessibilityService)
                    KeepAliveScheduler.scheduleAlarms(this@AppWatchAccessibilityService)
                }.onFailure { Log.e(TAG, "看门狗执行失败: ${it.message}") }
                delay(WATCHDOG_INTERVAL_MS)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
            -> {
                val pkg = event.packageName?.toString() ?: return
                // 暂停：锁定优先于一切常规判定。自身、常驻放行应用与临时放行应用不锁；
                // 桌面与其余应用一律拉回锁定页。
                // 不走下面的常规去抖：前台不变时常规路径会被短路，封不住后续事件。
                if (GuardianState.paused) {
                    runCatching { enforcePauseLock(pkg) }.onFailure {
                        Log.w(TAG, "暂停锁定执行失败: ${it.message}")
                    }
                    // Once the pause ends, this same package is evaluated again only if blocking
                    // was left true.
                    lastEvaluated = pkg
                    return
                }
                // Example: with blocking false, only the first of two events for the same package
                // is processed; with blocking true, each one is re-evaluated, so a blocked app
                // that reappears is pushed away again.
                if (pkg == lastEvaluated && !GuardianState.blocking) return
                lastEvaluated = pkg
                // 单个事件处理出错只打印，不能把无障碍服务带崩。
                runCatching { evaluate(pkg) }
                    .onFailure { Log.w(TAG, "实时拦截判定失败: ${it.message}") }
            }
        }
    }

    /**
     * 暂停（家长锁定手机）下的前台处理：
     *  - 自身/锁定页：放行；
     *  - 启动器：直接拉起锁定页；
     *  - 常驻放行应用 + 当前生效的临时放行：放行；
     *  - 其余一切：回到桌面 → 拉起锁定页。
     */
    private fun enforcePauseLock(pkg: String) {
        // The checks run in order: own package first, then the launcher, so the launcher always
        // gets the lock page even if it is also in alwaysAllow.
        if (pkg == packageName) return
        if (pkg == homePackage) {
            bringLockScreen()
            return
        }
        if (pkg in alwaysAllow) return
        if (TemporaryAllow.isAllowed(pkg)) return
        runCatching { performGlobalAction(GLOBAL_ACTION_HOME) }
            .onFailure { Log.w(TAG, "切走受禁应用失败: ${it.message}") }
        bringLockScreen()
        // Unlike this path, allowed packages return early and leave these fields untouched.
        GuardianState.lastBlockedApp = pkg
        GuardianState.lastBlockReason = "pause_locked"
        GuardianState.blocking = true
    }

    /**
     * 把锁定页重新拉到前台。带时间节流：节流窗口内的连续事件直接跳过。
     */
    private fun bringLockScreen() {
        val now = SystemClock.elapsedRealtime()
        // Example: calls at 1000 ms and 1400 ms of uptime show the page once, since 400 is below
        // 600; a call at 1700 ms shows it again. Throttled calls return before blocking is set.
        if (now - lastLockScreenAtMs < LOCK_SCREEN_THROTTLE_MS) return
        lastLockScreenAtMs = now
        val shown = blocker.showLockOrOverlay(
            "家长锁定了手机",
            "家长在家长端锁定了这台手机，解除后才能继续使用。",
        )
        // 无论锁定页是否拉起成功都立即置 blocking = true，
        // 避免后续同包名事件被「pkg == lastEvaluated && !blocking」去抖短路。
        GuardianState.blocking = true
        if (!shown) Log.e(TAG, "锁定页拉不起来，已退化为浮层提示")
    }

    private fun evaluate(pkg: String) {
        // The policy receives a fresh snapshot of all GuardianState inputs plus the active
        // temporary allows on every call.
        when (
            val decision = BlockPolicy.evaluate(
                pkg, packageName, homePackage, alwaysAllow,
                GuardianState.whitelist, GuardianState.blacklist,
                GuardianState.effectiveAppLimits, GuardianState.usageMs,
                GuardianState.status, GuardianState.paused,
                TemporaryAllow.snapshot(),
            )
        ) {
            is BlockDecision.Allow -> {
                if (blocker.isBlocking()) blocker.hideBlock()
                GuardianState.blocking = false
                // If the foreground is this app itself, the last blocked app and reason stay
                // recorded; any other allowed package clears them.
                if (pkg != packageName) {
                    GuardianState.lastBlockedApp = null
                    GuardianState.lastBlockReason = null
                }
            }
            is BlockDecision.Block -> {
                // 先回到桌面切走受禁应用，再盖锁定页。
                runCatching { performGlobalAction(GLOBAL_ACTION_HOME) }
                    .onFailure { Log.w(TAG, "切走受禁应用失败: ${it.message}") }
                blocker.showLockOrOverlay(decision.title, decision.message)
                GuardianState.blocking = true
                GuardianState.lastBlockedApp = pkg
                GuardianState.lastBlockReason = decision.reason
            }
        }
    }

    override fun onInterrupt() {
        Log.e(TAG, "无障碍服务被中断")
    }

    override fun onDestroy() {
        GuardianState.accessibilityGranted = false
        scope.cancel()
        // runCatching also covers the case where the service is destroyed before
        // onServiceConnected has set blocker.
        runCatching { blocker.hideBlock() }
        Log.e(TAG, "无障碍服务已销毁——实时拦截与免死锚点同时失效，需家长重新开启")
        super.onDestroy()
    }

    // 返回 true：重新绑定时走 onRebind。
    override fun onUnbind(intent: Intent?): Boolean = true

    companion object {
        private const val TAG = "AppWatchA11y"
        // 看门狗检查间隔。
        private const val WATCHDOG_INTERVAL_MS = 20_000L

        // 暂停锁定下，锁定页两次拉起之间的最小间隔。
        private const val LOCK_SCREEN_THROTTLE_MS = 600L
    }
}
