/*
 * Decision produced by BlockPolicy: Allow, or Block with reason, title and message.
 */
package com.brivafen.child.service

// 拦截决策：放行，或阻断并附带原因、标题与提示文案。

sealed interface BlockDecision {
    data object Allow : BlockDecision
    data class Block(val reason: String, val title: String, val message: String) : BlockDecision
}
