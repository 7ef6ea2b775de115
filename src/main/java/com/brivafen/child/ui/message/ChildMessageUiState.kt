/*
 * Immutable state for the child's message screen: load status, messages, draft and send status,
 * with derived send availability and unread count.
 */
package com.brivafen.child.ui.message

import com.brivafen.common.data.remote.dto.MessageDto

/**
 * Example: with readUpToId = 10, an other-side message with id 12 and no readAt counts as unread,
 * while one with id 9 does not.
 */
data class ChildMessageUiState(
    val loading: Boolean = true,
    /** 加载失败时的错误提示。 */
    val error: String? = null,
    val messages: List<MessageDto> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    val sendError: String? = null,
    val toast: String? = null,
    /** 当前展示来自本地缓存。 */
    val showingCached: Boolean = false,
    /** 本地记住的"已读到"消息 id：id ≤ 它的对侧消息视为已读。 */
    val readUpToId: Long = 0,
) {
    /** 发送按钮是否可用：草稿非空白、不在发送中、去掉首尾空白后不超过 500 字。 */
    val canSend: Boolean get() = draft.isNotBlank() && !sending && draft.trim().length <= MAX_BODY_CHARS

    /** 未读消息数：对侧消息里，id 晚于本地"已读到"且尚无 readAt 的条数。 */
    val unreadCount: Int
        get() = messages.count { !it.isFromChild && it.readAt == null && it.id > readUpToId }
}
