/*
 * For any broadcast, records the action with Diagnostics and then asks KeepAliveScheduler to make
 * sure the guardian service is running.
 */
package com.brivafen.child.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 广播入口：收到任一广播都只做一件事——确保守护服务在运行。
 */
class ReviveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Diagnostics.breadcrumb("广播 onReceive", "ReviveReceiver/${intent.action}")
        // 决策逻辑集中在 Scheduler；Receiver 只负责触发
        KeepAliveScheduler.ensureGuardianRunning(context.applicationContext)
    }
}
