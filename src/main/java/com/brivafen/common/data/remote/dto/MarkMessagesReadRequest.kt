/*
 * Wraps a single Long, lastId, as a request body.
 */
package com.brivafen.common.data.remote.dto

data class MarkMessagesReadRequest(val lastId: Long)
