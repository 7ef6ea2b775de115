/*
 * Holds an updated count, which defaults to zero when not supplied.
 */
package com.brivafen.common.data.remote.dto

data class MarkMessagesReadResponse(val updated: Int = 0)
