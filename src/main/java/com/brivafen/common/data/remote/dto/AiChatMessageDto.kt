/*
 * One chat message, pairing a role string with its text content.
 */
package com.brivafen.common.data.remote.dto

data class AiChatMessageDto(
    val role: String,
    val content: String
)
