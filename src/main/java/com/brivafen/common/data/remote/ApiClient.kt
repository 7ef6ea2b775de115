/*
 * Builds the Retrofit ApiService and lets a coroutine send calls marked to go without the token.
 * The mark makes three hops. withoutAuth sets it on each thread the block runs on. The call
 * factory copies it into a request tag. The first interceptor turns the tag back into a mark on
 * the OkHttp thread that runs the other two interceptors.
 */
package com.brivafen.common.data.remote

import com.brivafen.common.data.prefs.TokenStore
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Every call goes to the base URL saved in [tokenStore] at the time of the call
     * ([BaseUrlInterceptor]) and carries its token ([AuthInterceptor]).
     */
    fun create(tokenStore: TokenStore): ApiService {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // OkHttp runs interceptors on its own threads: a request made under withoutAuth is
            // tagged on the caller's thread and marks the thread that runs its interceptors.
            .addInterceptor { chain ->
                if (chain.request().tag(NoAuthRequests::class.java) == null) return@addInterceptor chain.proceed(chain.request())
                // Added before the other two interceptors, so the mark is set when they run;
                // finally clears it even when proceed throws, so a pooled thread does not keep it.
                NoAuthRequests.markCurrentRequest()
                try {
                    chain.proceed(chain.request())
                } finally {
                    NoAuthRequests.clear()
                }
            }
            .addInterceptor(BaseUrlInterceptor(tokenStore))
            .addInterceptor(AuthInterceptor(tokenStore))
            .build()
        // Runs on the thread that creates the call, which under withoutAuth is marked; the tag
        // carries the mark across to OkHttp's threads.
        val callFactory = Call.Factory { request ->
            client.newCall(
                if (NoAuthRequests.isActive()) request.newBuilder().tag(NoAuthRequests::class.java, NoAuthRequests).build()
                else request
            )
        }
        // Retrofit rejects a base URL that does not parse, so an unparsable saved value falls back
        // to the default.
        val baseUrl = tokenStore.currentBaseUrl().takeIf { it.toHttpUrlOrNull() != null } ?: TokenStore.DEFAULT_BASE_URL
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .callFactory(callFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Runs [block] with its calls marked by [NoAuthRequests], on whatever thread it resumes. */
    suspend fun <T> withoutAuth(block: suspend () -> T): T = withContext(NoAuthElement) { block() }

    private object NoAuthKey : CoroutineContext.Key<NoAuthElement>

    private object NoAuthElement : AbstractCoroutineContextElement(NoAuthKey), ThreadContextElement<Boolean> {
        override fun updateThreadContext(context: CoroutineContext): Boolean =
            NoAuthRequests.isActive().also { NoAuthRequests.markCurrentRequest() }

        /**
         * Clears only a mark this element set, so an outer withoutAuth keeps its mark after a
         * nested one suspends or ends.
         */
        override fun restoreThreadContext(context: CoroutineContext, oldState: Boolean) {
            if (!oldState) NoAuthRequests.clear()
        }
    }
}
