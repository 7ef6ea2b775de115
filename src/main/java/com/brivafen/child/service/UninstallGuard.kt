/*
 * Manages the app's protection against removal through DevicePolicyManager, and also reports and
 * requests exemption from battery optimization. Every status property queries the system again on
 * each read, and errors or a missing service count as false. Device-owner status gates blocking
 * and unblocking uninstall, and active-admin status gates admin removal. releaseGuard undoes both
 * in that order, and protectionLabel reports the stronger state.
 */
package com.brivafen.child.service

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.brivafen.child.receiver.GuardianDeviceAdminReceiver

/**
 * 卸载 / 停用自身的防护策略（两级）：
 *
 * 1) 设备管理器 (Device Admin)
 *    通过 [requestAdminIntent] 引导家长到系统界面完成启用。
 *
 * 2) 设备所有者 (Device Owner) + setUninstallBlocked
 *    用 ADB 执行 [DEVICE_OWNER_COMMAND] 设为设备所有者后，
 *    [applyUninstallBlockIfPossible] 可让系统直接拒绝针对本 App 的卸载请求。
 *
 * [protectionLabel] 给出当前的保护强度，供 UI 展示。
 */
class UninstallGuard(private val context: Context) {

    /**
     * Looked up on each access, not cached, and may be null.
     */
    private val dpm: DevicePolicyManager?
        get() = context.getSystemService(DevicePolicyManager::class.java)
    val adminComponent: ComponentName
        get() = ComponentName(context, GuardianDeviceAdminReceiver::class.java)

    /**
     * Exceptions and a null manager both read as false.
     */
    val isAdminActive get() = runCatching { dpm?.isAdminActive(adminComponent) == true }.getOrDefault(false)
    val isDeviceOwner get() = runCatching { dpm?.isDeviceOwnerApp(context.packageName) == true }.getOrDefault(false)

    /** 系统设备管理器启用 Intent（由家长在系统流程中确认）。 */
    fun requestAdminIntent(): Intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
        // Names the receiver component that the system screen will activate as admin.
        putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
        putExtra(
            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "开启后可防止「我的时间」被误卸载，家长才能持续看到孩子今天的使用情况。"
        )
    }

    /** 与 [requestAdminIntent] 相同，但带 FLAG_ACTIVITY_NEW_TASK，可从非 Activity 上下文启动。 */
    fun restoreAdminIntent(): Intent = requestAdminIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** 仅当本 App 是 Device Owner 时生效，让系统自身拒绝针对本 App 的卸载请求。 */
    fun applyUninstallBlockIfPossible(): Boolean {
        // setUninstallBlocked is only called when this app is device owner; otherwise false is
        // returned without touching the manager.
        if (!isDeviceOwner) return false
        return runCatching {
            dpm?.setUninstallBlocked(adminComponent, context.packageName, true)
            Log.e(TAG, "已封锁卸载入口（设备所有者）")
            true
        }.getOrElse { e ->
            Log.e(TAG, "封锁卸载失败: ${e.message}")
            false
        }
    }

    /** 本 App 是否已加入电池优化白名单。 */
    val isIgnoringBatteryOptimizations: Boolean
        get() = runCatching {
            val pm = context.getSystemService(PowerManager::class.java)
            // A missing PowerManager or any exception reads as not exempt.
            pm?.isIgnoringBatteryOptimizations(context.packageName) == true
        }.getOrDefault(false)

    /** 请求忽略电池优化的系统对话框 Intent，调用方按需追加 FLAG_ACTIVITY_NEW_TASK。 */
    fun batteryOptimizationRequestIntent(): Intent = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}")
    )

    /** 以新任务打开忽略电池优化的系统对话框，失败时只记录日志。 */
    fun requestIgnoreBatteryOptimizations() {
        val intent = batteryOptimizationRequestIntent().apply {
            // Required because context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching {
            context.startActivity(intent)
        }.onFailure {
            Log.e(TAG, "打开省电白名单设置失败: ${it.message}")
        }
    }

    /**
     * 解除所有卸载与保护状态，两步相互独立，各自失败只记录日志：
     * - setUninstallBlocked(false)：仅在 Device Owner 状态下执行。
     * - removeActiveAdmin：仅在设备管理器已激活时执行。
     *
     * 返回值：是否至少解除了一项。
     */
    fun releaseGuard(): Boolean {
        // Becomes true only after a step completes without throwing.
        var acted = false
        // ① 撤销卸载封锁：仅 Device Owner 才有效
        if (isDeviceOwner) {
            runCatching {
                dpm?.setUninstallBlocked(adminComponent, context.packageName, false)
                // Set after the call returns, so a throw from setUninstallBlocked leaves acted
                // unchanged.
                acted = true
                Log.e(TAG, "已撤销卸载封锁")
            }.onFailure { e ->
                Log.e(TAG, "撤销卸载封锁失败: ${e.message}")
            }
        }
        // ② 取消 Device Admin：未激活时跳过
        if (isAdminActive) {
            // Runs after the unblock step, while adminComponent is still the active admin that the
            // unblock call names.
            runCatching { dpm?.removeActiveAdmin(adminComponent) }
                .onFailure { e ->
                    Log.e(TAG, "取消设备管理器失败: ${e.message}")
                }.onSuccess {
                    acted = true
                    Log.e(TAG, "已取消设备管理器激活")
                }
        }
        return acted
    }

    /**
     * Branches are checked in order, so when the app is both device owner and active admin the
     * device-owner label is shown.
     */
    fun protectionLabel(): String = when {
        isDeviceOwner -> "已阻止卸载"
        isAdminActive -> "已开启设备管理器"
        else -> "未开启"
    }

    companion object {
        private const val TAG = "UninstallGuard"

        /** 将本 App 设为 Device Owner 的 ADB 命令。 */
        const val DEVICE_OWNER_COMMAND =
            "adb shell dpm set-device-owner com.brivafen.child/.receiver.GuardianDeviceAdminReceiver"
    }
}
