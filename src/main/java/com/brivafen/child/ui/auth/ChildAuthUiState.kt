/*
 * Immutable state of the child login or registration form, replaced through copies.
 */
package com.brivafen.child.ui.auth

data class ChildAuthUiState(
    val username: String = "",
    val password: String = "",
    val isRegister: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
) {
    /**
     * For example, the five-character password "abc12" keeps this false.
     */
    val canSubmit: Boolean
        get() = username.isNotBlank() && password.length >= 6 && !loading
}
