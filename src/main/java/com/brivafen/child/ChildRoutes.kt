package com.brivafen.child

/**
 * ChildTab.fromRoute compares these strings exactly, so renaming one changes tab lookup.
 */
object ChildRoutes {
    const val LOGIN = "login"
    const val BIND = "bind"
    // 4 个底部导航页
    const val LOCK = "lock"
    const val STUDY = "study"
    const val INBOX = "inbox"
    const val STATUS = "status"
    // 从页面进入的二级页
    const val ENGLISH = "english"
    const val REVIEW = "review"
    const val MESSAGES = "messages"
    const val AI_CHAT = "ai_chat"
    // 权限向导页
    const val GUIDE = "guide"
}
