/*
 * Describes a pause state whose defaults mean not paused, zero seconds remaining, and no end time
 * or note.
 */
package com.brivafen.common.data.remote.dto

data class PauseStateDto(
    val paused: Boolean = false,
    val pausedUntil: String? = null,
    val pauseRemainingSeconds: Long = 0,
    val pauseNote: String? = null,
)
