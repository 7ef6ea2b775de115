/*
 * Holds a single in-memory grant, a package set with a deadline, that grant replaces wholesale and
 * revoke clears. Deadlines use elapsedRealtime, which keeps counting through sleep and ignores
 * wall-clock changes. isAllowed and snapshot clear an expired grant when they notice it.
 */
package com.brivafen.child.service

import android.os.SystemClock

/**
 * 临时放行开关：在 [grant] 给定的时长内（默认 [DEFAULT_TTL_MS]）放行指定包，
 * 过期后自动撤销；状态只保存在内存中。
 */
object TemporaryAllow {
    /** 默认放行时长(ms)。 */
    const val DEFAULT_TTL_MS: Long = 600_000L
    /** 放行时长硬上限。 */
    private const val MAX_TTL_MS = 10 * 60 * 1000L

    /**
     * Guards both fields together, so a reader never pairs one grant's packages with another
     * grant's deadline.
     */
    private val lock = Any()
    private var allowedPackages: Set<String> = emptySet()
    private var expiresAtElapsedMs: Long = 0L

    fun grant(packages: Collection<String>, ttlMs: Long = DEFAULT_TTL_MS): Set<String> {
        // Example: [" com.a ", "", "com.a"] becomes {"com.a"}.
        val sanitized = packages.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // Example: 500 becomes 1_000 and 1_200_000 becomes 600_000, so the default equals the cap.
        val safeTtl = ttlMs.coerceIn(1_000L, MAX_TTL_MS)
        synchronized(lock) {
            allowedPackages = sanitized
            expiresAtElapsedMs = SystemClock.elapsedRealtime() + safeTtl
        }
        runCatching {
            Diagnostics.breadcrumb(
                "临时放行/已开启",
                "共${sanitized.size}个 " + sanitized.sorted().joinToString(",")
            )
        }
        // An all-blank input stores an empty set, which makes isAllowed return false at once.
        return sanitized
    }

    fun revoke() {
        val wasAllowed: Boolean
        synchronized(lock) {
            // Captured under the lock so the breadcrumb is logged only when something was actually
            // cleared; a second revoke logs nothing.
            wasAllowed = allowedPackages.isNotEmpty()
            allowedPackages = emptySet()
            expiresAtElapsedMs = 0L
        }
        if (wasAllowed) {
            runCatching { Diagnostics.breadcrumb("临时放行/已撤销") }
        }
    }

    fun isAllowed(packageName: String?, nowElapsedMs: Long = SystemClock.elapsedRealtime()): Boolean {
        if (packageName.isNullOrBlank()) return false
        synchronized(lock) {
            if (allowedPackages.isEmpty()) return false
            // Deadline inclusive: with expiresAt 5_000 and now 5_000 the grant is treated as
            // expired and cleared.
            if (nowElapsedMs >= expiresAtElapsedMs) {
                allowedPackages = emptySet()
                expiresAtElapsedMs = 0L
                return false
            }
            return allowedPackages.contains(packageName)
        }
    }

    fun snapshot(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Set<String> {
        synchronized(lock) {
            if (allowedPackages.isEmpty()) return emptySet()
            if (nowElapsedMs >= expiresAtElapsedMs) {
                allowedPackages = emptySet()
                expiresAtElapsedMs = 0L
                return emptySet()
            }
            return allowedPackages
        }
    }

    /** 剩余毫秒，0 表示不在放行状态。 */
    fun remainingMs(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Long {
        synchronized(lock) {
            if (allowedPackages.isEmpty()) return 0L
            // Does not clear an expired grant; it only clamps the negative remainder to 0.
            return (expiresAtElapsedMs - nowElapsedMs).coerceAtLeast(0L)
        }
    }
}
