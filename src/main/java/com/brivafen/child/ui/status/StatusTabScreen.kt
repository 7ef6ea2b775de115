/*
 * Builds the student tablet's status tab as a column of cards that read shared fields on
 * GuardianState and EnglishStatus. While the tab is shown, the screen polls EnglishStatus once a
 * minute and lays out four cards: permissions, a notification notice that appears only when
 * needed, updates, and English submissions. A version footer comes last. The update button calls
 * startUpdate, which runs on a file-level coroutine scope that outlives the screen. startUpdate
 * writes progress and errors back into GuardianState, where UpdateCard reads them. appVersionName
 * supplies the version text to both the footer and UpdateCard.
 */
package com.brivafen.child.ui.status

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivafen.child.ChildTabPage
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.GuardianState
import com.brivafen.child.service.NotificationHelper
import com.brivafen.child.ui.english.EnglishStatus
import com.brivafen.common.di.ServiceLocator
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 【状态页】学生平板底部一级导航的「状态」Tab：配对后的守护概览。
 * 展示授权情况 / 通知权限 / 当前版本与更新 / 英语提交状态，并提供授权引导入口。
 */
@Composable
fun StatusTabScreen(onOpenGuide: () -> Unit) {
    // 每 60 秒刷新一次英语提交状态。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) has a constant key, so recomposition never restarts this loop. The
        // loop ends only when the screen leaves composition and the delay below is cancelled.
        while (true) {
            // A failed refresh is logged and the loop goes on, so the next attempt still comes 60
            // seconds later.
            runCatching { EnglishStatus.refresh() }
                .onFailure { Diagnostics.swallowed("状态页/刷新英语提交状态（已兜住）", it) }
            delay(60_000)
        }
    }
    ChildTabPage("状态") {
        // 1) 授权情况（含引导入口）
        PermissionStatusCard(onOpenGuide)
        Spacer(Modifier.height(SnDimen.space16))
        // 2) 通知权限（看不到剩余时间时显示）
        if (!GuardianState.notificationsEnabled) {
            NotificationPermissionNotice()
            Spacer(Modifier.height(SnDimen.space16))
        }
        // 3) 更新 + 版本号
        UpdateCard()
        Spacer(Modifier.height(SnDimen.space16))
        // 4) 英语提交状态
        EnglishSubmissionCard()
        Spacer(Modifier.height(SnDimen.space24))
        // When appVersionName falls back to an empty string, the footer shows a bare "v" after the
        // app name.
        Text(
            "小跟班 v${appVersionName(LocalContext.current)}",
            style = SnTypography.labelSmall,
            color = SnColors.textDisabled,
        )
    }
}

/**
 * 授权情况卡：缺使用情况访问时单独强调（核心路径失能），
 * 其余缺项计数提示；统一入口引导。
 */
@Composable
private fun PermissionStatusCard(onOpenGuide: () -> Unit) {
    // The usage-access flag is read apart from the count of other missing permissions, so the core
    // gap can be worded on its own.
    val usage = GuardianState.usagePermissionMissing
    val missing = GuardianState.otherMissingPermissionCount
    SnCard {
        Text("授权引导", style = SnTypography.titleSmall, color = SnColors.textPrimary)
        Spacer(Modifier.height(SnDimen.space4))
        // Branch order matters: the combined case must come before the single cases. For example,
        // usage missing with 2 others gives the first message with "2"; usage granted with 0
        // others gives the all-clear text.
        val text = when {
            usage && missing > 0 ->
                "「使用情况访问」还没开，另有 $missing 项授权缺失。守护会打折：不计时、拦不住、看不到剩余时间都可能发生。"
            usage ->
                "「使用情况访问」还没开：现在不会统计用量，受限应用也拦不住。"
            missing > 0 ->
                "还有 $missing 项授权没开。缺这些权限时，受限应用可能拦不住、进程会被系统冻结、剩余时间也可能看不到。"
            else ->
                "授权齐全，守护能力正常。"
        }
        Text(text, style = SnTypography.bodySmall, color = SnColors.textSecondary)
        Spacer(Modifier.height(SnDimen.space12))
        SnSecondaryButton("打开授权引导", onClick = onOpenGuide)
    }
}

@Composable
private fun NotificationPermissionNotice() {
    val context = LocalContext.current
    SnCard {
        Text("通知被关掉了，看不到「今日剩余时间」", style = SnTypography.titleSmall, color = SnColors.textPrimary)
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            "守护状态栏上的今日剩余时间需要通知权限才能显示。点下面去系统设置里打开。",
            style = SnTypography.bodySmall, color = SnColors.textSecondary,
        )
        Spacer(Modifier.height(SnDimen.space12))
        // Any exception from opening the system settings is dropped, so the tap simply does
        // nothing.
        SnSecondaryButton("去开启通知", onClick = {
            runCatching { NotificationHelper.openNotificationSettings(context) }
        })
    }
}

// ---- 版本与更新 ----

@Composable
private fun UpdateCard() {
    val context = LocalContext.current
    val version = appVersionName(context)
    SnCard {
        Text("版本与更新", style = SnTypography.titleSmall, color = SnColors.textPrimary)
        Spacer(Modifier.height(SnDimen.space4))
        Text(
            text = if (version.isBlank()) "当前版本未知" else "当前版本 v$version",
            style = SnTypography.bodySmall, color = SnColors.textSecondary,
        )
        Spacer(Modifier.height(SnDimen.space4))
        if (!GuardianState.updateAvailable) {
            Text(
                "当前没有检测到新版本。有新版本时这里会出现按钮，底部「状态」也会亮一个小圆点。",
                style = SnTypography.bodySmall, color = SnColors.textSecondary,
            )
        } else {
            Text(
                text = GuardianState.latestVersionName?.let { "发现新版本 v$it" } ?: "有新版本可用",
                style = SnTypography.titleSmall, color = SnColors.textPrimary,
            )
            Spacer(Modifier.height(SnDimen.space4))
            // Priority is: an active download shows its percent, then any stored error, then the
            // instructions for a parent.
            val hint = when {
                GuardianState.updating -> "正在下载 ${GuardianState.updateProgress}%，请不要退出…"
                // updateError is a mutable property read again here, so it cannot be smart-cast;
                // the empty fallback only satisfies the type.
                GuardianState.updateError != null -> GuardianState.updateError ?: ""
                else -> "请让家长更新：下载完成后点系统「安装」即可。更新后可能需要重新开启一次无障碍授权。"
            }
            Text(
                hint,
                style = SnTypography.bodySmall,
                color = if (GuardianState.updateError != null && !GuardianState.updating) SnColors.warning else SnColors.textSecondary,
            )
            // Hiding the button while downloading matches the early return in startUpdate.
            if (!GuardianState.updating) {
                Spacer(Modifier.height(SnDimen.space12))
                SnSecondaryButton("开始更新（请家长操作）", onClick = { startUpdate() })
            }
        }
    }
}

// ---- 英语提交状态 ----

@Composable
private fun EnglishSubmissionCard() {
    val latest = EnglishStatus.latest
    SnCard {
        Text("英语提交状态", style = SnTypography.titleSmall, color = SnColors.textPrimary)
        Spacer(Modifier.height(SnDimen.space4))
        if (latest == null) {
            Text(
                "还没有提交记录。背完在「学习」里拍照提交，家长审核后的结果会显示在这里。",
                style = SnTypography.bodySmall, color = SnColors.textSecondary,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(latest.unitTitle, style = SnTypography.bodyMedium, color = SnColors.textPrimary)
                Spacer(Modifier.weight(1f))
                Text(latest.statusText, style = SnTypography.labelMedium, color = SnColors.ink)
            }
            Spacer(Modifier.height(SnDimen.space4))
            Text("${latest.itemCount} 个", style = SnTypography.bodySmall, color = SnColors.textSecondary)
            // A parent note is shown only for a rejected submission whose note has text.
            if (latest.isRejected && !latest.note.isNullOrBlank()) {
                Spacer(Modifier.height(SnDimen.space4))
                Text("家长留言：${latest.note}", style = SnTypography.bodySmall, color = SnColors.textPrimary)
            }
        }
        // The refresh error is shown whether or not a submission record exists.
        EnglishStatus.lastError?.let {
            Spacer(Modifier.height(SnDimen.space4))
            Text("提交状态刷新失败：$it", style = SnTypography.labelSmall, color = SnColors.textDisabled)
        }
    }
}

// ---- 更新协程与版本号（startUpdate / appVersionName） ----

private val updateScope = CoroutineScope(
    SupervisorJob() + Dispatchers.Main.immediate
)

/** 孩子发起下载：进度 → 下载完成 → 拉起系统安装。无权限时给家长可读提示，不闪退。 */
private fun startUpdate() {
    // The scope uses Main.immediate, so a call from the main thread runs the launched block up to
    // its first suspension at once. updating is therefore already true before a second tap can get
    // here.
    if (GuardianState.updating) return
    updateScope.launch {
        // Progress and any old error are reset before work starts, so the card stops showing a
        // stale message.
        GuardianState.updating = true
        GuardianState.updateProgress = 0
        GuardianState.updateError = null
        try {
            // A null result means there is nothing newer. Throwing sends that message through the
            // catch block into updateError.
            val info = ServiceLocator.appUpdater.check("child")
                ?: throw IllegalStateException("当前已是最新版本")
            val file = ServiceLocator.appUpdater.download(info) { p ->
                GuardianState.updateProgress = p
            }
            // 下载完成：释放进度态。
            GuardianState.updating = false
            // Without install permission, the settings page is opened. The next tap runs
            // startUpdate from the start, checking and downloading again.
            if (!ServiceLocator.appUpdater.canRequestInstall()) {
                // 未授权：记提示 + 跳设置页；回来再点一次即安装
                GuardianState.updateError = "请先允许「安装未知应用」，返回后再点一次"
                ServiceLocator.appUpdater.openInstallPermissionSettings()
            } else {
                // 安装前清理缓存，再拉起系统安装器。
                ServiceLocator.appUpdater.cleanupCache(file)
                // install reports failure by returning false, not by throwing, so that case is
                // handled here.
                if (!ServiceLocator.appUpdater.install(file)) {
                    GuardianState.updateError = "无法拉起安装界面，请允许「安装未知应用」"
                }
            }
        } catch (e: Exception) {
            // Clearing updating brings the button back. A null exception message is replaced by a
            // generic retry text.
            GuardianState.updating = false
            GuardianState.updateError = e.message ?: "更新失败，请稍后重试"
        }
    }
}

/**
 * Returns the installed package's versionName, using flags 0. Both a null name and any exception
 * become an empty string, which callers treat as unknown.
 */
private fun appVersionName(context: Context): String {
    return runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")
}
