/*
 * Chat response body that holds a single reply string.
 */
package com.brivafen.common.data.remote.dto

data class AiChatResponse(
    val reply: String,
)
