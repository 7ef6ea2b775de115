package com.brivafen.child.ui.english

private const val ROLE_USER = "user"
private const val ROLE_ASSISTANT = "assistant"

/**
 * Runs for each default AiChatUiState, so each default state gets the current time.
 */
internal fun initialGreeting(nowMs: Long = System.currentTimeMillis()) = AiChatMessageUi(
    id = 0,
    role = ROLE_ASSISTANT,
    content = "嗨，小雨！我是你的小跟班，不是老师，也不会说教。\n" +
        "想吐槽、想让我陪你演一段、或者只是随便聊聊都行；要是心里不舒服，也可以跟我说。",
    createdAtMs = nowMs,
    localOnly = true,
)

internal const val MAX_CONTEXT_MESSAGES = 24
internal const val MAX_AI_CHAT_CHARS = 500
