/*
 * Immutable chat row for the AI chat screen; isUser is true only when role is exactly "user".
 */
package com.brivafen.child.ui.english

data class AiChatMessageUi(
    val id: Long,
    val role: String,
    val content: String,
    val createdAtMs: Long = 0L,
    val localOnly: Boolean = false,
) {
    val isUser: Boolean get() = role == "user"
}
