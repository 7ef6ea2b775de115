/*
 * Whole-screen snapshot; canSend and canRetry derive button states, e.g. a trimmed 501-character
 * draft disables send.
 */
package com.brivafen.child.ui.english

data class AiChatUiState(
    val messages: List<AiChatMessageUi> = listOf(initialGreeting()),
    val draft: String = "",
    val sending: Boolean = false,
    val error: String? = null,
) {
    val canRetry: Boolean get() = !sending && error != null && messages.lastOrNull()?.isUser == true
    val canSend: Boolean get() = draft.isNotBlank() && !sending && draft.trim().length <= MAX_AI_CHAT_CHARS
}
