/*
 * Wraps a list of MessageDto, which defaults to an empty list.
 */
package com.brivafen.common.data.remote.dto

data class MessageListResponse(val messages: List<MessageDto> = emptyList())
