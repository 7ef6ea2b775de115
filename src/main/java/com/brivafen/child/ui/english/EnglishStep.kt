package com.brivafen.child.ui.english

// 英语页的步骤：单元列表 → 详情 → 准备 → 听写 → 拍照 → 已提交
enum class EnglishStep {
    /**
     * Declaration order follows the page flow, so ordinals follow it too.
     */
    Units,      // 单元列表
    Detail,     // 单元详情
    Prepare,    // 准备
    Dictation,  // 听写
    Photo,      // 拍照
    Submitted   // 已提交
}
