/*
 * Immutable dictation cursor: every transition returns a new copy, which callers must keep. tick
 * adds elapsed time and hands off to next once AUTO_ADVANCE_MILLIS is reached. next, previous and
 * replay clear idle time whenever total is positive.
 */
package com.brivafen.child.ui.english

/**
 * 听写流程的纯状态机：只处理顺序，以及 20 秒无响应后自动推进的计数。
 */
data class DictationState(
    val total: Int,
    val index: Int = 0,
    val finished: Boolean = false,
    val idleMillis: Long = 0L,
) {
    /**
     * Index is zero-based. After the last item finishes, index stays at total-1, so 5 items show
     * 5/5.
     */
    val progressText: String
        get() = if (total <= 0) "0/0" else "${index + 1}/${total}"

    val remainingMillis: Long
        get() = if (finished || total <= 0) 0L else (AUTO_ADVANCE_MILLIS - idleMillis).coerceAtLeast(0L)

    val idleFraction: Float
        get() = if (total <= 0 || finished) 0f else (idleMillis.toFloat() / AUTO_ADVANCE_MILLIS).coerceIn(0f, 1f)

    fun next(): DictationState = when {
        total <= 0 -> DictationState(0, 0, true)
        finished -> this
        index >= total - 1 -> copy(finished = true, idleMillis = 0L)
        else -> copy(index = index + 1, idleMillis = 0L)
    }

    fun previous(): DictationState = when {
        total <= 0 -> this
        finished -> copy(index = total - 1, finished = false, idleMillis = 0L)
        index > 0 -> copy(index = index - 1, idleMillis = 0L)
        else -> copy(idleMillis = 0L)
    }

    fun replay(): DictationState = if (total <= 0) this else copy(idleMillis = 0L)

    fun tick(deltaMillis: Long): DictationState {
        if (deltaMillis <= 0L || finished || total <= 0) return this
        val nextMillis = idleMillis + deltaMillis
        // Overshoot past the limit is discarded because next resets idleMillis to 0.
        return if (nextMillis >= AUTO_ADVANCE_MILLIS) next() else copy(idleMillis = nextMillis)
    }
}
