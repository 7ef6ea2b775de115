package com.brivafen.child.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.brivafen.child.MainActivity

/**
 * 阻断手段：优先拉起本应用的锁定页（MainActivity + show_lock），拉不起来时盖一层浮窗，
 * 写明标题与原因。另提供桌面包名、常驻放行清单与相关权限的查询/设置入口。
 */
class AppBlocker(private val context: Context) {

    private var overlay: View? = null

    /** 当前默认桌面的包名；解析不到时为 null。 */
    fun homePackage(): String? = runCatching {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    }.getOrNull()

    /** 永远放行的包：系统通用能力（[SystemAllowList]）与本应用自身。 */
    fun alwaysAllowPackages(): Set<String> =
        SystemAllowList.alwaysAllowSystemPackages(context) + context.packageName

    /** 拉起锁定页；失败时改盖浮窗。返回锁定页是否拉起。 */
    fun showLockOrOverlay(title: String, message: String): Boolean {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("show_lock", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val shown = runCatching { context.startActivity(intent) }
            .onFailure { Diagnostics.swallowed("AppBlocker/拉起锁定页", it) }
            .isSuccess
        if (!shown) showOverlay(title, message)
        return shown
    }

    fun isBlocking(): Boolean = overlay != null

    fun hideBlock() {
        val view = overlay ?: return
        overlay = null
        runCatching { context.getSystemService(WindowManager::class.java)?.removeView(view) }
            .onFailure { Diagnostics.swallowed("AppBlocker/移除浮窗", it) }
    }

    fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(context)

    /** 系统无障碍设置里是否已开启 [AppWatchAccessibilityService]。 */
    fun isAccessibilityEnabled(): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val self = ComponentName(context, AppWatchAccessibilityService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
    }

    fun openOverlaySettings() {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** 全屏浮窗：标题 + 原因。没有悬浮窗权限时什么也不做。 */
    private fun showOverlay(title: String, message: String) {
        if (overlay != null || !canDrawOverlays()) return
        val wm = context.getSystemService(WindowManager::class.java) ?: return
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { text = title; textSize = 22f; setTextColor(Color.BLACK) })
            addView(TextView(context).apply { text = message; textSize = 16f; setTextColor(Color.DKGRAY) })
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.OPAQUE,
        )
        runCatching { wm.addView(view, params) }
            .onSuccess { overlay = view }
            .onFailure { Diagnostics.swallowed("AppBlocker/显示浮窗", it) }
    }
}
