/*
 * Carries an optional list of Int ids, which defaults to null when none are given.
 */
package com.brivafen.common.data.remote.dto

data class MarkReadRequest(val ids: List<Int>? = null)
