package com.brivafen.child.service

import com.brivafen.child.childLockReasonText
import com.brivafen.child.nextSlotStartText
import com.brivafen.common.data.remote.dto.StatusDto

/**
 * 前台应用的拦截判定（纯函数，由 [AppWatchAccessibilityService] 调用）：
 *  - 自身、桌面、常驻放行、白名单、临时放行：放行；
 *  - 黑名单：阻断；
 *  - 今天已用满单 App 上限（[appLimits] 分钟，[usageMs] 毫秒）：阻断；
 *  - 暂停中或状态已锁定：其余应用一律阻断，原因取状态的 reason；
 *  - 其余放行。
 */
object BlockPolicy {

    fun evaluate(
        pkg: String,
        selfPackage: String,
        homePackage: String?,
        alwaysAllow: Set<String>,
        whitelist: List<String>,
        blacklist: List<String>,
        appLimits: Map<String, Int>,
        usageMs: Map<String, Long>,
        status: StatusDto?,
        paused: Boolean,
        temporarilyAllowed: Set<String>,
    ): BlockDecision {
        if (pkg == selfPackage || pkg == homePackage || pkg in alwaysAllow || pkg in whitelist ||
            pkg in temporarilyAllowed
        ) return BlockDecision.Allow
        if (pkg in blacklist) {
            return BlockDecision.Block("blacklist", "这个应用不能使用", "家长把这个应用设为禁止使用。")
        }
        val limit = appLimits[pkg]
        if (limit != null && (usageMs[pkg] ?: 0L) >= limit * 60_000L) {
            return BlockDecision.Block(
                if (limit == 0) "app_limit_zero" else "app_limit_reached", "这个应用今天的时间用完了", "这个应用每天最多用 $limit 分钟，明天再来吧。"
            )
        }
        val reason = when {
            paused -> "pause_locked"
            status?.locked == true -> status.reason ?: "locked"
            else -> return BlockDecision.Allow
        }
        val message = nextSlotStartText(status?.nextSlotStartMinuteOfDay) ?: "现在不能使用其他应用，回首页看看原因吧。"
        return BlockDecision.Block(reason, childLockReasonText(reason), message)
    }
}
