/*
 * Wraps a single body string, the only field a send-message request carries.
 */
package com.brivafen.common.data.remote.dto

data class SendMessageRequest(
    val body: String,
)
