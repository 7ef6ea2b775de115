/*
 * Holds the outcome of a crash report; every field has a default, so it can be built with no
 * arguments.
 */
package com.brivafen.common.data.remote.dto

data class CrashReportResult(
    val received: Boolean = false,
    val id: Long = 0,
    val linked: Boolean = false,
    val occurredAt: String? = null,
    val serverTime: String? = null,
)
