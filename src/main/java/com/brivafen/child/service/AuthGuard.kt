/*
 * Gates authenticated network requests on a non-blank stored token, logging one breadcrumb per
 * skipped action until a successful check resets it.
 */
package com.brivafen.child.service

import com.brivafen.common.di.ServiceLocator
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 在网络请求真正送出之前做鉴权前置检查。
 *
 *  - 未登录时立即返回 false，调用方自行 return；
 *  - 某个请求第一次被跳过时记一条面包屑（便于排查“请求为何没发出去”），
 *    同一请求后续跳过不再刷屏，登录后重新计。
 */
object AuthGuard {
    // 避免同一请求重复跳过时刷屏；面包屑是调试用，不影响业务。
    private val skippedLogged: MutableSet<String> = Collections
        .newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** 当前是否已登录（持有非空 token）。token 读取本身出错时按“未登录”处理。 */
    fun hasToken(): Boolean =
        runCatching { !ServiceLocator.tokenStore.currentToken().isNullOrBlank() }
            .onFailure { Diagnostics.swallowed("AuthGuard.hasToken", it) }
            .getOrDefault(false)

    /**
     * 请求前置：已登录返回 true，放行请求；未登录返回 false，调用方应直接 return。
     * [action] 标识请求，用于防刷屏与排查定位。
     */
    fun requireToken(action: String): Boolean {
        // Success removes the action, so after a later logout its first skip is logged again.
        if (hasToken()) {
            skippedLogged.remove(action)
            return true
        }
        // add returns true only when the action was absent, and the concurrent set keeps this so
        // for simultaneous callers, so one breadcrumb is written.
        if (skippedLogged.add(action)) {
            Diagnostics.breadcrumb("未登录，跳过需要鉴权的请求", action)
        }
        return false
    }
}
