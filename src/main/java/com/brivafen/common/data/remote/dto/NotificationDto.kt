/*
 * Holds one notification with an Int id, a type, an optional untyped payload map, a read flag and
 * a creation time.
 */
package com.brivafen.common.data.remote.dto

data class NotificationDto(
    val id: Int,
    val type: String,
    val payload: Map<String, Any>? = null,
    val read: Boolean,
    val createdAt: String,
)
