package com.brivafen.common.data.remote

/**
 * Marks requests made on the current thread as intentionally unauthenticated.
 */
object NoAuthRequests {
    /**
     * The flag is per thread and stays set until clear().
     */
    private val local = ThreadLocal<Boolean>()

    fun markCurrentRequest() {
        local.set(true)
    }

    fun clear() {
        local.remove()
    }

    fun isActive(): Boolean = local.get() == true
}
