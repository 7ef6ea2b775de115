/*
 * Creates three notification channels and builds or posts the app's notifications: the ongoing
 * foreground notification, time alerts, parent messages and setup reminders. Each kind has its own
 * fixed ID, so posting again replaces only the earlier notification of that kind. The foreground
 * and message notifications open MainActivity through a shared PendingIntent from openAppIntent.
 * Setup reminders open a copy of the settings intent the caller passes in. Most steps catch
 * failures and report them to Diagnostics.swallowed. showAlert and alertNotification do not catch,
 * and openNotificationSettings drops errors without reporting them.
 */
package com.brivafen.child.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.brivafen.child.MainActivity
import com.brivafen.child.R

/**
 * 通知渠道管理。
 * - "guardian_status": 常驻前台服务通知（低干扰）。
 * - "guardian_alerts": 时间提醒（高优先级）。
 * - "guardian_messages": 家长留言提醒（默认优先级，与时间提醒区分便于单独静音）。
 *
 * 另提供"配置提醒"通知，用不同的 notificationId，
 * 避免与限额预警/计时常驻互相覆盖。通知只定位"去哪一页"，不替孩子改设置。
 */
object NotificationHelper {

    const val CHANNEL_GUARDIAN = "guardian_status"
    const val CHANNEL_ALERTS = "guardian_alerts"

    /** 家长留言提醒渠道：与"时间提醒"分开，可在系统里单独静音。 */
    const val CHANNEL_MESSAGES = "guardian_messages"

    /**
     * IDs 1001–1007 are all distinct, so no two notification kinds overwrite each other.
     */
    const val NOTIFICATION_ID_FOREGROUND = 1001
    const val NOTIFICATION_ID_ALERT = 1002

    /** 配置提醒（电池限制）。 */
    const val NOTIFICATION_ID_SETUP_BATTERY = 1003

    /** 配置提醒（无障碍）。 */
    const val NOTIFICATION_ID_SETUP_ACCESSIBILITY = 1004

    /** 配置提醒（精确闹钟）。 */
    const val NOTIFICATION_ID_SETUP_EXACT_ALARM = 1005

    /** 配置提醒（设备管理员）。 */
    const val NOTIFICATION_ID_SETUP_DEVICE_ADMIN = 1006

    /** 家长留言提醒固定 ID，同一条覆盖，不刷屏。 */
    const val NOTIFICATION_ID_MESSAGE = 1007

    /**
     * Channels must exist before notifications on them can show on API 26+. A channel's importance
     * is fixed once the system has created it, so later changes here do not reach existing
     * installs.
     */
    fun createChannels(context: Context) {
        // If the service is unavailable, no channels are created and the method returns silently.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_GUARDIAN, "守护运行状态", NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示守护助手正在运行与今日剩余时间"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERTS, "时间提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "家长增加时间、时段结束提醒"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, "家长留言", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "家长给你留言时的提醒"
            }
        )
    }

    /**
     * 构造前台服务通知；主文案/标题可由调用方覆盖。
     *
     * [progressUsed]/[progressLimit] 都不为 null 且限额大于 0 时在底部画一条进度条：
     * [progressUsed] 是已用量，[progressLimit] 是限额；已用量被限制在 0..限额 之间。
     */
    fun foregroundNotification(
        context: Context,
        text: String,
        title: String = "守护中",
        progressUsed: Int? = null,
        progressLimit: Int? = null,
    ): Notification {
        // Low channel importance together with PRIORITY_MIN keeps the notification unobtrusive on
        // both channel-based and older systems.
        val builder = NotificationCompat.Builder(context, CHANNEL_GUARDIAN)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setShowWhen(false)
        // 点通知回到主界面；失败不阻塞主流程。
        openAppIntent(context)?.let { builder.setContentIntent(it) }
        // Example: used 150 with limit 120 shows a full bar at 120. Used −5 shows 0. A limit of 0
        // or null draws no bar.
        if (progressUsed != null && progressLimit != null && progressLimit > 0) {
            builder.setProgress(progressLimit, progressUsed.coerceIn(0, progressLimit), false)
        }
        return builder.build()
    }

    /** 常驻通知点击意图：打开主界面；构造失败返回 null（通知仍可显示，只是不可点）。 */
    private fun openAppIntent(context: Context): PendingIntent? = runCatching {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The fixed request code means the foreground and message notifications share, and update,
        // one PendingIntent.
        PendingIntent.getActivity(
            context,
            NOTIFICATION_ID_FOREGROUND,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }.onFailure { Diagnostics.swallowed("NotificationHelper/常驻通知点击意图", it) }.getOrNull()

    /**
     * 直接拉起本应用的通知设置页；失败时静默忽略。
     */
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Unlike the other methods, a failure here is not reported to Diagnostics.
        runCatching { context.startActivity(intent) }
    }

    /**
     * 清除家长留言提醒。
     */
    fun clearMessage(context: Context) {
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            // Only the message notification is removed; alerts and setup reminders stay.
            nm?.cancel(NOTIFICATION_ID_MESSAGE)
        }.onFailure { Diagnostics.swallowed("NotificationHelper/清除留言提醒", it) }
    }

    /**
     * This only builds the notification. Auto-cancel removes it when tapped.
     */
    fun alertNotification(context: Context, title: String, text: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    fun showAlert(context: Context, title: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Each alert replaces the previous one under the fixed ID. Exceptions from notify are not
        // caught here.
        nm.notify(NOTIFICATION_ID_ALERT, alertNotification(context, title, text))
    }

    /**
     * 家长留言提醒：单行预览 + BigText 多行，点击回主界面。
     * setOnlyAlertOnce：同一条通知更新时只提醒一次。
     */
    fun showMessage(context: Context, title: String, text: String) {
        runCatching {
            // Because runCatching is inline, this return exits showMessage itself.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val builder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            openAppIntent(context)?.let { builder.setContentIntent(it) }
            // Repeated messages replace one another, and setOnlyAlertOnce keeps updates to a
            // showing notification silent.
            nm.notify(NOTIFICATION_ID_MESSAGE, builder.build())
        }.onFailure { Diagnostics.swallowed("NotificationHelper/留言提醒", it) }
    }

    /**
     * 发一条"需要到设置页配置"的提醒：点击直达对应设置页（[settingsIntent] 的副本）。
     */
    fun notifySetupNeeded(
        context: Context,
        notificationId: Int,
        title: String,
        text: String,
        settingsIntent: Intent,
    ) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // 每步 runCatching 降级，宁可少一次提醒也不让异常抛出。
        val pendingIntent = runCatching {
            // Using notificationId as the request code gives each setup reminder its own
            // PendingIntent. The copy leaves the caller's intent and its NEW_TASK flag untouched.
            PendingIntent.getActivity(
                context,
                notificationId,
                Intent(settingsIntent).apply { removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }.onFailure { Diagnostics.swallowed("NotificationHelper/创建 PendingIntent(id=$notificationId)", it) }.getOrNull()

        // If building fails, nothing is posted. A null pendingIntent still posts the reminder, but
        // tapping it does nothing.
        val notification = runCatching {
            NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .also { builder -> pendingIntent?.let { builder.setContentIntent(it) } }
                .build()
        }.onFailure { Diagnostics.swallowed("NotificationHelper/构建通知(id=$notificationId)", it) }.getOrNull() ?: return

        // Posting again with the same notificationId replaces the earlier reminder of that kind.
        runCatching { nm.notify(notificationId, notification) }
            .onFailure { Diagnostics.swallowed("NotificationHelper/发送通知(id=$notificationId)", it) }
    }

}
