/*
 * Wraps exactly one MessageDto as the whole payload of this response.
 */
package com.brivafen.common.data.remote.dto

data class SendMessageResponse(
    val message: MessageDto,
)
