/*
 * Holds a total per package plus the current package and its start; defaults give empty totals and
 * no current package.
 */
package com.brivafen.child.service

data class ForegroundTimelineState(
    val closedMs: Map<String, Long> = emptyMap(),
    val currentPkg: String? = null,
    val currentSince: Long = 0L
)
