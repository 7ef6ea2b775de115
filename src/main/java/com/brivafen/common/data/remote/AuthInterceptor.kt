package com.brivafen.common.data.remote

import com.brivafen.common.data.prefs.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` to outgoing requests when a token is stored,
 * unless the call is marked by [NoAuthRequests].
 */
class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // On a marked thread the stored token is never read, so the request goes out without
        // Authorization.
        val token = if (NoAuthRequests.isActive()) null else tokenStore.currentToken()
        // A blank token is treated like no token.
        if (token.isNullOrBlank()) {
            return chain.proceed(request)
        }
        val authed = request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        return chain.proceed(authed)
    }
}
