package com.brivafen.child

import android.app.Application
import com.brivafen.child.service.CrashReporter
import com.brivafen.child.service.Diagnostics
import com.brivafen.child.service.GuardianService
import com.brivafen.child.service.KeepAliveScheduler
import com.brivafen.child.service.NotificationHelper
import com.brivafen.child.service.UninstallGuard
import com.brivafen.common.di.ServiceLocator
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ChildApp : Application() {

    private val crashGuard = CoroutineExceptionHandler { _, throwable ->
        // 后台协程未捕获异常——兜住单个协程失败不波及整个进程
        Diagnostics.breadcrumb(
            "Application 协程未捕获异常（已兜住）",
            "${throwable.javaClass.name}: ${throwable.message.orEmpty()}",
        )
    }

    /**
     * SupervisorJob stops one failed coroutine from cancelling the others, and crashGuard logs
     * what escapes instead of letting it crash the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + crashGuard)

    override fun onCreate() {
        super.onCreate()
        // 第一步装上未捕获异常捕获（放在最前，初始化自身崩溃也能抓到）
        CrashReporter.install(this)
        Diagnostics.breadcrumb("Application.onCreate", "初始化开始")
        // Must run before ServiceLocator.tokenStore is touched in the launch below.
        ServiceLocator.init(this)
        Diagnostics.breadcrumb("ServiceLocator.init 完成")
        NotificationHelper.createChannels(this)
        // Warm-up runs on IO, and runCatching drops any failure, so onCreate neither waits on it
        // nor fails from it.
        scope.launch {
            runCatching { ServiceLocator.tokenStore.warmUp() }
            // 上传之前遗留的崩溃日志（放在预热之后，才会发往已保存的服务器地址）
            CrashReporter.uploadPending(this@ChildApp)
        }
        // 保活调度 + 启动守护服务
        KeepAliveScheduler.start(this)
        GuardianService.start(this)
        // 条件满足时开启卸载拦截
        UninstallGuard(this).applyUninstallBlockIfPossible()
        Diagnostics.breadcrumb("Application.onCreate", "初始化结束")
    }
}
