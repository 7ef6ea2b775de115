package com.brivafen.child.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.GuardianState

/**
 * 设备管理器回调：启用/停用时同步 [GuardianState.adminActive]，停用前提示后果。
 * 设为设备所有者时也用本组件（见 UninstallGuard.DEVICE_OWNER_COMMAND）。
 */
class GuardianDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        GuardianState.adminActive = true
        Diagnostics.breadcrumb("设备管理器已启用")
    }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        "停用后「我的时间」可能被卸载，家长将看不到今天的使用情况。"

    override fun onDisabled(context: Context, intent: Intent) {
        GuardianState.adminActive = false
        Diagnostics.breadcrumb("设备管理器已停用")
    }
}
