/*
 * Builds the opening DictationState: newDictation(5, 9) starts at index 4, and newDictation(0)
 * returns a finished empty state.
 */
package com.brivafen.child.ui.english

/** 自动进入下一条前的等待时长（毫秒）。 */
internal const val AUTO_ADVANCE_MILLIS = 20000L

/** 开始一轮听写：[startIndex] 夹到 [0, total - 1]；total ≤ 0 时返回已结束的空状态。 */
internal fun newDictation(total: Int, startIndex: Int = 0): DictationState {
    if (total <= 0) return DictationState(0, 0, true)
    return DictationState(total, startIndex.coerceIn(0, total - 1), false, 0L)
}
