/*
 * Reports which child was released and when; reason defaults to null.
 */
package com.brivafen.common.data.remote.dto

data class ReleaseResult(
    val childUid: String,
    val releasedAt: String,
    val reason: String? = null,
)
