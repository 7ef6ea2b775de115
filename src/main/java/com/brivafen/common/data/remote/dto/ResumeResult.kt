/*
 * Reports which child was resumed and when; reason defaults to null.
 */
package com.brivafen.common.data.remote.dto

data class ResumeResult(
    val childUid: String,
    val resumedAt: String,
    val reason: String? = null,
)
