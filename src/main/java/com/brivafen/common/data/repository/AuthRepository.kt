/*
 * Wraps the register and login API calls and stores the returned token and user in the token store
 * before handing back the same result. Logout, saving the server address and reading the bound
 * child uid pass straight through to the token store.
 */
package com.brivafen.common.data.repository

import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiResult
import com.brivafen.common.data.remote.ApiService
import com.brivafen.common.data.remote.apiCall
import com.brivafen.common.data.remote.dto.AuthPayload
import com.brivafen.common.data.remote.dto.LoginRequest
import com.brivafen.common.data.remote.dto.RegisterRequest

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    suspend fun register(username: String, password: String, role: String, displayName: String): ApiResult<AuthPayload> {
        val result = apiCall { api.register(RegisterRequest(username, password, role, displayName)) }
        // Only a Success saves the session; any failure result is returned unchanged and leaves
        // the stored session as it was.
        if (result is ApiResult.Success) tokenStore.saveSession(result.data.token, result.data.user)
        return result
    }

    suspend fun login(username: String, password: String): ApiResult<AuthPayload> {
        val result = apiCall { api.login(LoginRequest(username, password)) }
        if (result is ApiResult.Success) tokenStore.saveSession(result.data.token, result.data.user)
        return result
    }

    suspend fun logout() = tokenStore.clearSession()

    suspend fun saveBaseUrl(url: String) = tokenStore.saveBaseUrl(url)

    suspend fun boundChildUid(): String? = tokenStore.boundChildUid()
}
