/*
 * Chat request body that carries the message list, which is empty by default.
 */
package com.brivafen.common.data.remote.dto

data class AiChatRequest(
    val messages: List<AiChatMessageDto> = emptyList(),
)
