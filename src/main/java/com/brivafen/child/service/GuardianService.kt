package com.brivafen.child.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.brivafen.child.childLockReasonText
import com.brivafen.child.slotRemainingNotificationSuffix
import com.brivafen.child.ui.message.isFromChild
import com.brivafen.common.data.local.InstalledAppRecord
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.apiCall
import com.brivafen.common.data.remote.dto.AppLimitDto
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.data.remote.dto.ChildStatusResponse
import com.brivafen.common.data.remote.dto.HeartbeatRequest
import com.brivafen.common.data.remote.dto.InstalledAppDto
import com.brivafen.common.data.remote.dto.MessageDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.StatusDto
import com.brivafen.common.di.ServiceLocator
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 前台守护服务：常驻通知显示今日剩余时间；每分钟拉状态（连不上时按缓存策略离线兜底）、
 * 采集并上报用量、发心跳；定期缓存策略、上报已装应用、检查更新；处理实时推送。
 * [GuardianState] 里的状态、名单、用量、离线、暂停、留言、更新字段都由这里写入。
 */
class GuardianService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + GuardianServiceExceptionHandler(this))
    private lateinit var usageTracker: UsageTracker
    private lateinit var blocker: AppBlocker
    private lateinit var uninstallGuard: UninstallGuard
    private lateinit var pauseWindows: PauseWindows
    private var realtimeStarted = false
    private var lastDailyWorkAtMs = 0L

    override fun onCreate() {
        super.onCreate()
        running = true
        Diagnostics.breadcrumb("GuardianService.onCreate")
        usageTracker = UsageTracker(this)
        blocker = AppBlocker(this)
        uninstallGuard = UninstallGuard(this)
        pauseWindows = PauseWindows(this)
        NotificationHelper.createChannels(this)
        startForeground(NotificationHelper.NOTIFICATION_ID_FOREGROUND, buildNotification())
        scope.launch {
            while (isActive) {
                runCatching { tick() }.onFailure { Diagnostics.swallowed("GuardianService/tick", it) }
                delay(TICK_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each startForegroundService call must be answered with startForeground, even when the
        // service is already running.
        startForeground(NotificationHelper.NOTIFICATION_ID_FOREGROUND, buildNotification())
        if (intent?.action == ACTION_HEARTBEAT) scope.launch { heartbeatRequestOnReceive(this@GuardianService) }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        scope.cancel()
        Diagnostics.breadcrumb("GuardianService.onDestroy")
        super.onDestroy()
    }

    /** 每分钟一轮：已登录且已绑定时连实时通道、拉状态、同步策略、发心跳；用量与通知每轮都更新。 */
    private suspend fun tick() {
        checkBoundState()
        val ready = AuthGuard.hasToken() && GuardianState.bound
        if (ready && !realtimeStarted) {
            realtimeStarted = true
            startRealtime()
            remindSetup()
        }
        // The installed apps are saved before the first usage is tracked, so its rows carry app names.
        val now = System.currentTimeMillis()
        if (ready && now - lastDailyWorkAtMs >= DAY_MS) {
            lastDailyWorkAtMs = now
            reportInstalledApps()
            checkForUpdate()
        }
        trackUsage()
        if (ready) {
            refreshStatus()
            syncPolicyCache(force = false)
            sendHeartbeatSafely()
        }
        updateNotification()
    }

    private fun startRealtime() {
        val socket = ServiceLocator.socketManager
        val service = this
        scope.launch { observeRealtimeConnected() }
        scope.launch { socket.policyUpdates.collect(ObserveRealtimePolicyCollector(service, this)) }
        scope.launch { socket.bonusEvents.collect(ObserveRealtimeBonusCollector(service)) }
        scope.launch { socket.penaltyEvents.collect(ObserveRealtimePenaltyCollector(service)) }
        scope.launch { socket.guardReleased.collect(ObserveRealtimeGuardReleaseCollector(service)) }
        scope.launch { socket.guardResumed.collect(ObserveRealtimeGuardResumeCollector(service)) }
        scope.launch { socket.messageEvents.collect(ObserveRealtimeMessageCollector(this, service)) }
        scope.launch { socket.pauseChanges.collect(ObserveRealtimePauseStateCollector(this, service)) }
        // Connected after the collectors are launched: the flows replay nothing to late collectors.
        socket.connect()
    }

    /** 拉服务端状态；失败时按缓存策略在本地算状态并标记离线托管。 */
    suspend fun refreshStatus() {
        if (!AuthGuard.requireToken("child/status")) return
        when (val result = ServiceLocator.childRepository.status()) {
            is ApiResult.Success -> applyServerStatus(result.data)
            is ApiResult.Failure -> applyOfflineStatus(result.message)
        }
        updateNotification()
    }

    private fun applyServerStatus(data: ChildStatusResponse) {
        GuardianState.offlineManaging = false
        GuardianState.offlineSinceMs = null
        GuardianState.offlineReason = null
        GuardianState.localPolicyMissing = false
        applyLists(data.whitelist, data.blacklist, data.appLimits, data.appLimitRules)
        data.status.pause?.let { applyPauseState(it) }
        applyStatus(data.status)
    }

    private suspend fun applyOfflineStatus(reason: String) {
        val now = System.currentTimeMillis()
        GuardianState.offlineManaging = true
        if (GuardianState.offlineSinceMs == null) GuardianState.offlineSinceMs = now
        GuardianState.offlineReason = reason
        val policy = ServiceLocator.childRepository.cachedPolicy()?.policy
        GuardianState.localPolicyMissing = policy == null
        policy ?: return
        applyLists(policy.whitelist, policy.blacklist, policy.appLimits, policy.appLimitRules)
        // ranges(now + 1) keeps a window that is still open at now, whose range would otherwise
        // end just before it.
        val paused = GuardianState.paused || pauseWindows.ranges(now + 1).any { now in it }
        val slotUsed = ServiceLocator.usageRepository.slotMinutes(LocalDate.now().toString())
        applyStatus(
            OfflinePolicy.computeStatus(policy, countedUsageMs() / 60_000.0, paused = paused, slotUsedMinutes = slotUsed)
        )
    }

    private fun applyLists(
        whitelist: List<String>,
        blacklist: List<String>,
        appLimits: Map<String, AppLimitDto>,
        appLimitRules: Map<String, List<AppLimitRuleDto>>,
    ) {
        GuardianState.whitelist = whitelist
        GuardianState.blacklist = blacklist
        GuardianState.appLimits = appLimits
        GuardianState.appLimitRules = appLimitRules
        GuardianState.effectiveAppLimits =
            OfflinePolicy.effectiveAppLimits(appLimits, appLimitRules, OfflinePolicy.todayWeekday())
    }

    /** 状态由未锁定变为锁定时，请应用回到锁定页。 */
    private fun applyStatus(status: StatusDto) {
        val wasLocked = GuardianState.status?.locked == true
        GuardianState.status = status
        if (status.locked && !wasLocked) GuardianState.kioskRequestedTick += 1
    }

    /** 拉一次策略写入本地缓存；[force] 为 false 时距上次同步不足 [POLICY_SYNC_MS] 则跳过。 */
    suspend fun syncPolicyCache(force: Boolean) {
        val now = System.currentTimeMillis()
        val last = GuardianState.lastPolicySyncAtMs
        if (!force && last != null && now - last < POLICY_SYNC_MS) return
        if (!AuthGuard.requireToken("child/policy")) return
        when (val result = ServiceLocator.childRepository.policy()) {
            is ApiResult.Success -> {
                GuardianState.lastPolicySyncAtMs = now
                GuardianState.localPolicyMissing = false
            }
            is ApiResult.Failure -> Log.w(TAG, "策略缓存同步失败: ${result.message}")
        }
    }

    /** 家长解除守护：撤销卸载封锁与设备管理器，并提示孩子。 */
    suspend fun handleGuardRelease() {
        uninstallGuard.releaseGuard()
        GuardianState.guardReleased = true
        GuardianState.adminActive = uninstallGuard.isAdminActive
        GuardianState.deviceOwner = uninstallGuard.isDeviceOwner
        NotificationHelper.showAlert(this, "家长已解除守护", "防卸载保护已关闭。")
        sendHeartbeatSafely()
    }

    /** 家长恢复守护：重新封锁卸载；设备管理器已停用时提醒重新开启。 */
    suspend fun handleGuardResume() {
        GuardianState.guardReleased = false
        uninstallGuard.applyUninstallBlockIfPossible()
        if (!uninstallGuard.isAdminActive) {
            NotificationHelper.notifySetupNeeded(
                this, NotificationHelper.NOTIFICATION_ID_SETUP_DEVICE_ADMIN,
                "家长已恢复守护", "请重新开启设备管理器，防止应用被误卸载。", uninstallGuard.restoreAdminIntent(),
            )
        }
        sendHeartbeatSafely()
    }

    /** 家长留言推送：记下预览并发通知；孩子自己发的消息不提醒。 */
    fun onIncomingMessage(message: MessageDto) {
        if (message.isFromChild) return
        GuardianState.lastIncomingMessageId = maxOf(GuardianState.lastIncomingMessageId, message.id)
        GuardianState.noteParentMessage(message.id, message.body)
        NotificationHelper.showMessage(this, "家长给你留言", message.body.trim())
    }

    /**
     * 应用家长暂停态：记入暂停账本（离线兜底与用量扣除用），刚进入暂停时请应用回到锁定页。
     */
    fun applyPauseState(pause: PauseStateDto) {
        val wasPaused = GuardianState.paused
        GuardianState.updatePause(pause)
        val now = System.currentTimeMillis()
        if (pause.paused) {
            val until = if (pause.pauseRemainingSeconds < 0) null else now + pause.pauseRemainingSeconds * 1000
            pauseWindows.markPaused(now, until)
            if (!wasPaused) GuardianState.kioskRequestedTick += 1
        } else {
            pauseWindows.markResumed(now)
        }
        updateNotification()
    }

    /** 发一次心跳；任何失败只记录。 */
    suspend fun sendHeartbeatSafely() {
        if (!AuthGuard.requireToken("child/heartbeat")) return
        runCatching {
            GuardianState.usagePermissionGranted = usageTracker.hasUsagePermission()
            GuardianState.overlayPermissionGranted = blocker.canDrawOverlays()
            GuardianState.adminActive = uninstallGuard.isAdminActive
            GuardianState.deviceOwner = uninstallGuard.isDeviceOwner
            GuardianState.batteryOptimizationIgnored = uninstallGuard.isIgnoringBatteryOptimizations
            val info = packageManager.getPackageInfo(packageName, 0)
            val request = HeartbeatRequest(
                accessibilityEnabled = blocker.isAccessibilityEnabled(),
                overlayGranted = GuardianState.overlayPermissionGranted,
                usageAccessGranted = GuardianState.usagePermissionGranted,
                adminActive = GuardianState.adminActive,
                deviceOwner = GuardianState.deviceOwner,
                batteryIgnored = GuardianState.batteryOptimizationIgnored,
                blockingActive = GuardianState.blocking,
                appVersion = info.versionName,
                appVersionCode = PackageInfoCompat.getLongVersionCode(info).toInt(),
                screenOn = getSystemService(PowerManager::class.java)?.isInteractive,
                exactAlarmGranted = KeepAliveScheduler.canScheduleExactAlarms(this),
            )
            val result = apiCall { ServiceLocator.api.heartbeat(request) }
            if (result is ApiResult.Failure) Log.w(TAG, "心跳失败: ${result.message}")
        }.onFailure { Diagnostics.swallowed("GuardianService/heartbeat", it) }
    }

    /** 采集今天的前台用量（暂停期间不计）与各时段用量，存库并上报。 */
    private suspend fun trackUsage() {
        if (!usageTracker.hasUsagePermission()) return
        val now = System.currentTimeMillis()
        val today = LocalDate.now()
        val dayStart = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val pauses = pauseWindows.ranges(now)
        val exempt = exemptPackages()
        val todaySlots = ServiceLocator.childRepository.cachedPolicy()?.policy?.timeSlots.orEmpty()
            .filter { it.dayOfWeek == today.dayOfWeek.value && dayStart + it.startMinuteOfDay * 60_000L < now }
        // The day and each slot come from one read of the usage events.
        val windows = listOf(dayStart until now) + todaySlots.map { slot ->
            dayStart + slot.startMinuteOfDay * 60_000L until minOf(now, dayStart + slot.endMinuteOfDay * 60_000L)
        }
        val usage = usageTracker.foregroundMs(windows, pauses)
        GuardianState.usageMs = usage.first()
        val slots = todaySlots.zip(usage.drop(1)).associate { (slot, used) ->
            slot.id to (used.filterKeys { it !in exempt }.values.sum() / 60_000L).toInt()
        }
        ServiceLocator.usageRepository.saveDay(today.toString(), GuardianState.usageMs, slots)
        if (AuthGuard.requireToken("usage/report")) {
            val result = ServiceLocator.usageRepository.reportUsage(exempt)
            if (result is ApiResult.Failure) Log.w(TAG, "用量上报失败: ${result.message}")
        }
    }

    /** 本应用、桌面与系统通用能力不计入孩子的可用时间。 */
    private fun exemptPackages(): Set<String> = blocker.alwaysAllowPackages() + listOfNotNull(blocker.homePackage())

    private fun countedUsageMs(): Long {
        val exempt = exemptPackages()
        return GuardianState.usageMs.filterKeys { it !in exempt }.values.sum()
    }

    /** 上报桌面上可见的已装应用（家长端据此设名单与限额）。 */
    private suspend fun reportInstalledApps() {
        val repo = ServiceLocator.childRepository
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .map { InstalledAppRecord(it.packageName, packageManager.getApplicationLabel(it).toString()) }
        repo.cacheInstalledApps(apps)
        val pending = repo.unreportedInstalledApps()
        if (pending.isNotEmpty()) repo.reportApps(pending.map { InstalledAppDto(it.packageName, it.appName) })
    }

    private suspend fun checkForUpdate() {
        runCatching { ServiceLocator.appUpdater.check("child") }
            .onSuccess {
                GuardianState.updateAvailable = it != null
                GuardianState.latestVersionName = it?.versionName
            }
            .onFailure { Log.w(TAG, "检查更新失败: ${it.message}") }
    }

    /** 缺少关键设置时各发一条配置提醒，点击直达对应设置页。 */
    private fun remindSetup() {
        fun remind(id: Int, title: String, text: String, intent: Intent) =
            NotificationHelper.notifySetupNeeded(this, id, title, text, intent)
        if (!uninstallGuard.isIgnoringBatteryOptimizations) {
            remind(
                NotificationHelper.NOTIFICATION_ID_SETUP_BATTERY, "请关闭电池优化",
                "否则系统可能停掉守护，规则会失效。", uninstallGuard.batteryOptimizationRequestIntent(),
            )
        }
        if (!blocker.isAccessibilityEnabled()) {
            remind(
                NotificationHelper.NOTIFICATION_ID_SETUP_ACCESSIBILITY, "请开启无障碍服务",
                "开启后受限应用会被立即拦下。", Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !KeepAliveScheduler.canScheduleExactAlarms(this)) {
            remind(
                NotificationHelper.NOTIFICATION_ID_SETUP_EXACT_ALARM, "请允许精确闹钟",
                "守护被停掉后能更快恢复。",
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")),
            )
        }
        if (!uninstallGuard.isAdminActive) {
            remind(
                NotificationHelper.NOTIFICATION_ID_SETUP_DEVICE_ADMIN, "请开启设备管理器",
                "防止应用被误卸载。", uninstallGuard.requestAdminIntent(),
            )
        }
    }

    private fun updateNotification() {
        runCatching {
            getSystemService(NotificationManager::class.java)
                ?.notify(NotificationHelper.NOTIFICATION_ID_FOREGROUND, buildNotification())
        }.onFailure { Diagnostics.swallowed("GuardianService/常驻通知", it) }
    }

    /** 常驻通知：剩余时间 + 时段后缀 + 今日用量进度条；锁定/暂停时写原因。 */
    private fun buildNotification() = GuardianState.status.let { s ->
        val text = when {
            GuardianState.paused -> childLockReasonText("paused_by_parent")
            s == null -> "正在同步今天的规则"
            s.locked -> childLockReasonText(s.reason)
            else -> "今天还剩 ${s.totalRemainingMinutes} 分钟" + slotRemainingNotificationSuffix(s.slotRemainingMinutes)
        }
        NotificationHelper.foregroundNotification(
            this,
            if (GuardianState.offlineManaging) "$text · 离线守护中" else text,
            progressUsed = s?.totalUsedMinutes,
            progressLimit = s?.totalAvailableMinutes,
        )
    }

    companion object {
        private const val TAG = "GuardianService"
        private const val ACTION_HEARTBEAT = "com.brivafen.child.action.HEARTBEAT"
        private const val TICK_MS = 60_000L
        private const val POLICY_SYNC_MS = 15 * 60_000L
        private const val DAY_MS = 24 * 60 * 60_000L

        @Volatile
        private var running = false

        /** 以前台服务启动；已在运行时再调用也安全。 */
        fun start(context: Context) {
            runCatching { ContextCompat.startForegroundService(context, Intent(context, GuardianService::class.java)) }
                .onFailure { Diagnostics.swallowed("GuardianService.start", it) }
        }

        fun isRunning(): Boolean = running

        /** 请正在运行的服务立即发一次心跳。 */
        fun requestHeartbeat(context: Context) {
            val intent = Intent(context, GuardianService::class.java).setAction(ACTION_HEARTBEAT)
            runCatching { context.startService(intent) }
                .onFailure { Diagnostics.swallowed("GuardianService.requestHeartbeat", it) }
        }
    }
}
