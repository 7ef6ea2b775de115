package com.brivafen.child.ui.english

/** 进程内单例；进程被杀后 draft 为空。 */
internal object EnglishDraftStore {
    /**
     * Holds one draft; setting a new one replaces the old.
     */
    var draft: EnglishDraft? = null
}
