/*
 * Re-reads TokenStore on each request as an OkHttp interceptor, so a newly saved address applies
 * from the next call onward.
 */
package com.brivafen.common.data.remote

import com.brivafen.common.data.prefs.TokenStore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/** Routes each call to the currently saved base URL (scheme, host and port). */
class BaseUrlInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A saved value that doesn't parse sends the request unchanged, and any path in the saved
        // URL is ignored.
        val target = tokenStore.currentBaseUrl().toHttpUrlOrNull() ?: return chain.proceed(request)
        val rewritten = request.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()
        return chain.proceed(request.newBuilder().url(rewritten).build())
    }
}
