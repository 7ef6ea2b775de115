/*
 * Holds one foreground change: its timestamp, its package and its kind.
 */
package com.brivafen.child.service

data class ForegroundEvent(
    val ts: Long,
    val pkg: String,
    val type: ForegroundEventType
)
