/*
 * Holds one message with a Long id, sender uid and role, body, and creation time, plus a readAt
 * that may be null.
 */
package com.brivafen.common.data.remote.dto

data class MessageDto(
    val id: Long,
    val fromUid: String,
    val fromRole: String,
    val body: String,
    val createdAt: String,
    val readAt: String? = null,
)
