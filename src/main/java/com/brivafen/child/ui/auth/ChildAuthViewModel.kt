/*
 * Drives the child sign-in form. Each input handler copies uiState and clears the error. Submit
 * sends either a login or a child-role registration in viewModelScope. A success counts only when
 * the returned user is a child; any other account is logged out again.
 */
package com.brivafen.child.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.repository.AuthRepository
import com.brivafen.common.di.ServiceLocator

import kotlinx.coroutines.launch

class ChildAuthViewModel : ViewModel() {

    /**
     * Resolved from ServiceLocator on every access, not cached.
     */
    private val authRepository: AuthRepository
        get() = ServiceLocator.authRepository

    var uiState by mutableStateOf(ChildAuthUiState())
        private set

    fun onUsernameChange(value: String) {
        // Trimmed so that surrounding spaces never reach canSubmit or the request.
        uiState = uiState.copy(username = value.trim(), error = null)
    }

    fun onPasswordChange(value: String) {
        uiState = uiState.copy(password = value, error = null)
    }

    fun toggleMode() {
        uiState = uiState.copy(isRegister = !uiState.isRegister, error = null)
    }

    fun submit() {
        if (!uiState.canSubmit) return
        // Snapshot taken before launching, so edits made during the request don't change what is
        // sent.
        val state = uiState

        viewModelScope.launch {
            uiState = state.copy(loading = true, error = null)
            val result = if (!state.isRegister) {
                authRepository.login(state.username, state.password)
            } else {
                authRepository.register(
                    username = state.username,
                    password = state.password,
                    role = "child",
                    displayName = state.username,
                )
            }

            when (result) {
                is ApiResult.Success -> {
                    if (result.data.user.role == "child") {
                        // Later copies start from the current uiState, keeping any input typed
                        // while loading.
                        uiState = uiState.copy(loading = false, done = true)
                    } else {
                        // Not a child account: sign it out again
                        authRepository.logout()
                        uiState = uiState.copy(loading = false, error = "这是家长端账号，请改用家长端 App「家长守护」登录")
                    }
                }
                is ApiResult.Failure -> uiState = uiState.copy(loading = false, error = result.message)
            }
        }
    }
}
