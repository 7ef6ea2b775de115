/*
 * Renders a scrollable permission checklist for the guardian service: each item shows whether the
 * permission is on, why it matters, and a button that opens the matching system page. refresh()
 * re-reads every permission into the shared GuardianState fields and into two local state holders,
 * and the screen reads those values when it composes to tick items and count what is missing.
 * refresh() runs on every resume, after the notification permission request returns, and from each
 * recheck button, so returning from a settings page updates the ticks. The private open helpers
 * try a specific settings intent first and fall back to a broader page if it throws.
 */
package com.brivafen.child.ui.guide

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.brivafen.child.service.AppBlocker
import com.brivafen.child.service.AppWatchAccessibilityService
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.GuardianState
import com.brivafen.child.service.KeepAliveScheduler
import com.brivafen.child.service.NotificationHelper
import com.brivafen.child.service.UninstallGuard
import com.brivafen.child.service.UsageTracker
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSmallSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography

/**
 * Raw action string for one service's accessibility detail page; openAccessibilityDetails tries it
 * first and falls back to the general accessibility list.
 */
private const val ACTION_ACCESSIBILITY_DETAILS = "android.settings.ACCESSIBILITY_DETAILS_SETTINGS"

/**
 * 权限引导页：逐条说明必要权限以及关闭后会失效的能力。
 */
@Composable
fun PermissionGuideScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Starts false, so on Android 12+ the exact-alarm item shows as missing until the first resume
    // runs refresh().
    var exactAlarmAllowed by remember { mutableStateOf(false) }
    // Starts true, the same default refresh() uses when the notification check throws, so a
    // failing check never marks the item missing.
    var notificationsAllowed by remember { mutableStateOf(true) }
    // Order matters: shared GuardianState flags are written first, then the two local states that
    // only this screen keeps.
    fun refresh() {
        refreshPermissionStates(ctx)
        exactAlarmAllowed = KeepAliveScheduler.canScheduleExactAlarms(ctx)
        notificationsAllowed = runCatching {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }.getOrDefault(true)
    }

    // Fires on each ON_RESUME, including the first one and each return from a system settings
    // activity; the pause/dispose block has nothing to undo.
    LifecycleResumeEffect(Unit) { refresh(); onPauseOrDispose { } }

    // POST_NOTIFICATIONS（Android 13+）：以系统运行时弹窗授权；申请失败则回退到系统通知设置页。
    // 权限被永久拒绝或通知在系统设置里被关掉时，请求不弹窗直接返回，同样回退到设置页。
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Refresh runs before the check so notificationsAllowed holds the post-request value; if
        // the user denied, or the system returned without a dialog, the settings page opens
        // instead.
        refresh()
        if (!notificationsAllowed) runCatching { NotificationHelper.openNotificationSettings(ctx) }
    }

    // Read once per composition; these values drive both the per-item ticks and the missing counts
    // below.
    val accessOn = GuardianState.accessibilityGranted
    val usageOn = GuardianState.usagePermissionGranted
    val overlayOn = GuardianState.overlayPermissionGranted
    val batteryOn = GuardianState.batteryOptimizationIgnored
    // Counts false entries among the five core checks, e.g. accessibility and battery off with the
    // rest on gives 2.
    val blockingMissing = listOf(accessOn, usageOn, overlayOn, batteryOn, notificationsAllowed).count { !it }
    // Exact alarm adds one only on Android 12+, where item 6 is shown, so the warning count always
    // matches the visible unchecked items; e.g. 2 core missing plus denied exact alarm on Android
    // 12 gives 3.
    val advisableMissing = blockingMissing + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !exactAlarmAllowed) 1 else 0

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SnColors.backgroundGradientStart, SnColors.backgroundGradientEnd))),
    ) {
        SnTopBar(title = "授权引导", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space16),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
        ) {
            SnCard { PermissionGuideIntro() }

            // 缺权限时的汇总提醒，放在逐项卡片之前。
            if (advisableMissing > 0) {
                MissingWarning(advisableMissing)
            }

            // The index appears in the badge only while the permission is off; once granted it is
            // replaced by a tick.
            PermissionItem(
                index = 1, title = "无障碍服务（最关键）",
                why = "受限应用一进前台就被直接切走（「点开就被切走」靠的就是它），同时系统会把这个服务当成常驻组件，守护进程不容易被清理。",
                granted = accessOn,
                onOpen = { openAccessibilityDetails(ctx) }, onRecheck = { refresh() },
            )
            PermissionItem(
                index = 2, title = "使用情况访问",
                why = "统计每个应用用了多久、判断孩子现在在用哪个应用。不开这一项就不会计时，也无法按限额拦截。",
                granted = usageOn,
                onOpen = { runCatching { UsageTracker(ctx).openUsageSettings() } }, onRecheck = { refresh() },
            )
            PermissionItem(
                index = 3, title = "显示在其他应用上层",
                why = "锁定页拉不起来时用它兜底显示提示；部分 ROM 也靠它允许后台拉起锁定页。",
                granted = overlayOn,
                onOpen = { runCatching { AppBlocker(ctx).openOverlaySettings() } }, onRecheck = { refresh() },
            )
            PermissionItem(
                index = 4, title = "省电白名单",
                why = "不加白名单，系统会在后台冻结应用：心跳中断（家长端显示离线）、拦截也会失灵。",
                granted = batteryOn,
                onOpen = { runCatching { UninstallGuard(ctx).requestIgnoreBatteryOptimizations() } },
                onRecheck = { refresh() },
            )
            PermissionItem(
                index = 5, title = "通知权限",
                why = "通知栏上的「今日剩余时间」和「家长给你留言了」都靠它；关掉后家长会以为功能没做。",
                granted = notificationsAllowed,
                onOpen = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // This path only handles launch() throwing; a normal denial is handled in
                        // the launcher callback above, which refreshes and opens settings.
                        runCatching { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
                            .onFailure {
                                Diagnostics.swallowed("授权引导/申请通知权限", it)
                                // 无法发起运行时申请时，回退到系统通知设置页。
                                runCatching { NotificationHelper.openNotificationSettings(ctx) }
                            }
                    } else {
                        runCatching { NotificationHelper.openNotificationSettings(ctx) }
                    }
                },
                onRecheck = { refresh() },
            )
            // Shown only on Android 12+, the same condition used in advisableMissing and in
            // openExactAlarmSettings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionItem(
                    index = 6, title = "精确闹钟",
                    why = "没有它，唤醒闹钟会被系统推迟，心跳间隔不可控，家长端会看到断断续续的离线。",
                    granted = exactAlarmAllowed,
                    onOpen = { openExactAlarmSettings(ctx) }, onRecheck = { refresh() },
                )
            }

            Spacer(Modifier.height(SnDimen.space8))
            // 必要权限均已授予时展示完成提示。
            if (advisableMissing == 0) {
                // Shown only when advisableMissing is 0, which includes the exact-alarm check on
                // Android 12+.
                SnSoftCard { PermissionGuideAllGranted() }
            }
            // Same refresh as the per-item recheck buttons; it re-reads every permission, not just
            // one.
            SnSecondaryButton("重新检测全部", { refresh() })

            Spacer(Modifier.height(SnDimen.space8))
            SnSoftCard { PermissionGuideStillUnchecked() }
            Text(
                text = "应用无法自己授予这些权限——这不是没做，而是 Android 的设计。所以这一步只能人工完成。",
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textDisabled,
                style = SnTypography.typography.labelSmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Each check is wrapped so an exception counts as not granted (false), except notifications, which
 * default to true. It also writes adminActive and deviceOwner, which this screen does not display.
 */
private fun refreshPermissionStates(ctx: Context) {
    val tracker = UsageTracker(ctx)
    val blocker = AppBlocker(ctx)
    val uninstall = UninstallGuard(ctx)
    GuardianState.usagePermissionGranted = runCatching { tracker.hasUsagePermission() }.getOrDefault(false)
    GuardianState.overlayPermissionGranted = runCatching { blocker.canDrawOverlays() }.getOrDefault(false)
    GuardianState.accessibilityGranted = runCatching { blocker.isAccessibilityEnabled() }.getOrDefault(false)
    GuardianState.adminActive = runCatching { uninstall.isAdminActive }.getOrDefault(false)
    GuardianState.deviceOwner = runCatching { uninstall.isDeviceOwner }.getOrDefault(false)
    GuardianState.batteryOptimizationIgnored = runCatching { uninstall.isIgnoringBatteryOptimizations }.getOrDefault(false)
    // Mirrors the local notificationsAllowed check so other readers of GuardianState see the same
    // value.
    GuardianState.notificationsEnabled = runCatching {
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }.getOrDefault(true)
}

@Composable
private fun MissingWarning(missing: Int) {
    // One shape is used for both clip and border so the hatched background and the outline follow
    // the same rounded corners.
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SnColors.wash)
            .snHatch()
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .padding(SnDimen.cardPadding),
    ) {
        // missing is advisableMissing, so on Android 12+ it can include the exact-alarm item.
        Text("还差 $missing 项：当前限制可能不完全生效", color = SnColors.ink, style = SnTypography.typography.titleSmall)
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            "缺哪一项，下面那一条会标「未开启」。缺权限不会让守护停摆，但会打折：" +
            "例如没有无障碍时，受限应用要等下一次巡检才会被切走；" +
            "没有使用情况访问时连用量都统计不到。",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall,
        )
    }
}

@Composable
private fun PermissionItem(
    index: Int,
    title: String,
    why: String,
    granted: Boolean,
    onOpen: () -> Unit,
    onRecheck: () -> Unit,
) {
    SnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Badge colors follow granted: dark fill with light text when on, a translucent yellow
            // tint with primary text when off.
            Box(
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(SnDimen.radiusBadge))
                    .background(if (granted) SnColors.ink else SnColors.woodstockYellow.copy(alpha = 0.24f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (granted) "✓" else "$index",
                    color = if (granted) SnColors.textOnDark else SnColors.textPrimary,
                    style = SnTypography.typography.labelLarge,
                )
            }
            Spacer(Modifier.width(SnDimen.space12))
            // weight(1f) lets the title column take the rest of the row after the fixed 32dp badge
            // and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = SnColors.textPrimary, style = SnTypography.typography.titleSmall)
                Text(
                    if (granted) "已开启" else "未开启",
                    color = if (granted) SnColors.textDisabled else SnColors.ink,
                    style = SnTypography.typography.labelMedium,
                )
            }
        }
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            "为什么需要它：$why",
            color = SnColors.textSecondary,
            style = SnTypography.typography.bodySmall,
        )
        // Open and recheck buttons appear only while the permission is off, so a granted item is
        // read-only.
        if (!granted) {
            Spacer(Modifier.height(SnDimen.space12))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SnSmallSecondaryButton("去开启", onOpen)
                Spacer(Modifier.width(SnDimen.space8))
                SnTextButton("我已开启，重新检测", onRecheck)
            }
        }
    }
}

/**
 * Opens the detail page for this app's accessibility service by passing its flattened component
 * name. FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity.
 */
private fun openAccessibilityDetails(ctx: Context) {
    val componentName = ComponentName(ctx, AppWatchAccessibilityService::class.java)
    // Becomes true only if startActivity returned without throwing; any exception leaves it false
    // and triggers the fallback.
    val opened = runCatching {
        ctx.startActivity(
            Intent(ACTION_ACCESSIBILITY_DETAILS)
                .putExtra(Intent.EXTRA_COMPONENT_NAME, componentName.flattenToString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    }.getOrDefault(false)
    // Fallback to the general accessibility settings list; if that also fails, the error is
    // reported to Diagnostics and swallowed.
    if (!opened) {
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { Diagnostics.swallowed("授权引导/打开无障碍设置", it) }
    }
}

/**
 * The request action exists only from Android 12 (API 31), so earlier versions return without
 * doing anything.
 */
private fun openExactAlarmSettings(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    runCatching {
        // The package URI points the system page at this app's own exact-alarm toggle.
        ctx.startActivity(
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        Diagnostics.swallowed("授权引导/打开精确闹钟设置", it)
        // Second fallback: the app's details page. Its failure is neither logged nor rethrown.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

/**
 * Declared on ColumnScope so its texts stack inside the caller's column; internal so other screens
 * in the module can reuse the same intro.
 */
@Composable
internal fun ColumnScope.PermissionGuideIntro() {
    Text("给孩子手机开这几项权限", color = SnColors.textPrimary, style = SnTypography.typography.titleMedium)
    Spacer(Modifier.height(SnDimen.space4))
    Text(
        "这些是**孩子这台手机**上的系统权限，只有家长能手动打开" +
            "（应用没有权限自己开，系统也不允许）。点每一项直达系统页面，开好返回来自动打勾；" +
            "没打勾就点「我已开启，重新检测」。",
        color = SnColors.textSecondary, style = SnTypography.typography.bodySmall
    )
}

@Composable
internal fun ColumnScope.PermissionGuideAllGranted() {
    Text("全部已开启", color = SnColors.textPrimary, style = SnTypography.typography.titleSmall)
    Spacer(Modifier.height(SnDimen.space4))
    Text("这台手机的守护能力已经完整：会计时、会拦截、会被系统保活。", color = SnColors.textSecondary, style = SnTypography.typography.bodySmall)
}

@Composable
internal fun ColumnScope.PermissionGuideStillUnchecked() {
    Text("开了还是没打勾？", color = SnColors.textPrimary, style = SnTypography.typography.titleSmall)
    Spacer(Modifier.height(SnDimen.space4))
    Text(
        "部分 ROM（华为/荣耀/小米）会延迟生效，返回本页或重开一次应用即可。" +
            "如果某一项在系统里根本找不到，请在系统设置的搜索框里按名字搜（无障碍里叫「我的时间」）。",
        color = SnColors.textSecondary, style = SnTypography.typography.bodySmall
    )
}
