/*
 * Pairs an unread count with a NotificationDto list that defaults to empty.
 */
package com.brivafen.common.data.remote.dto

data class NotificationsResponse(
    val unreadCount: Int,
    val notifications: List<NotificationDto> = emptyList(),
)
