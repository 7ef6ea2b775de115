/*
 * Exercises ApiClient and apiCall against a MockWebServer whose URL is saved in a TokenStore
 * before the client is built. Login stores a token for later calls, and envelope errors and
 * transport failures become readable Failure messages. withoutAuth suppresses the header for one
 * block only, and a newly saved base URL reroutes the very next request. Replies are queued with
 * reply and consumed in order, and takeRequest returns requests in arrival order.
 */
package com.brivafen.common.data.remote

import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.dto.UserDto
import com.brivafen.common.data.repository.AuthRepository
import com.brivafen.common.data.repository.ChildRepository
import com.brivafen.common.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private lateinit var tokenStore: TokenStore
    private lateinit var api: ApiService

    @Before
    fun setUp() = runBlocking {
        server.start()
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        // Saved before create, so the very first request already targets this server.
        tokenStore.saveBaseUrl(server.url("/").toString())
        api = ApiClient.create(tokenStore)
    }

    @After
    fun tearDown() = server.close()

    private fun reply(code: Int, body: String) =
        server.enqueue(MockResponse.Builder().code(code).body(body).build())

    @Test
    fun loginSavesTheSessionAndLaterCallsCarryItsToken() = runBlocking {
        // The first queued reply answers login and the second answers me. The user in both has no
        // display name, hence null in the expected UserDto.
        reply(200, """{"success":true,"data":{"token":"t1","user":{"uid":"c1","username":"kid","role":"child"}}}""")
        reply(200, """{"success":true,"data":{"uid":"c1","username":"kid","role":"child"}}""")
        val result = AuthRepository(api, tokenStore).login("kid", "pw")
        assertEquals("t1", (result as ApiResult.Success).data.token)
        assertEquals(ApiResult.Success(UserDto("c1", "kid", null, "child")), apiCall { api.me() })
        // The login request went out before any token existed, so it carries no Authorization
        // header, while the me call after it sends the token login saved.
        assertNull(server.takeRequest().headers["Authorization"])
        assertEquals("Bearer t1", server.takeRequest().headers["Authorization"])
    }

    @Test
    fun apiCallTurnsErrorsAndEmptyDataIntoReadableFailures() = runBlocking {
        // These replies line up with the four calls below: an HTTP error with an error body, a 200
        // with success false, success with null data, and a 500 whose body is not JSON.
        reply(401, """{"success":false,"error":"密码错误"}""")
        reply(200, """{"success":false,"error":"邀请码无效"}""")
        reply(200, """{"success":true,"data":null}""")
        reply(500, "oops")
        assertEquals("密码错误", (apiCall { api.me() } as ApiResult.Failure).message)
        assertEquals("邀请码无效", (apiCall { api.me() } as ApiResult.Failure).message)
        assertEquals("服务端返回数据为空", (apiCall { api.me() } as ApiResult.Failure).message)
        // With no usable error field, the message falls back to the HTTP status code.
        assertEquals("请求失败（HTTP 500）", (apiCall { api.me() } as ApiResult.Failure).message)
        // Closing the server makes the next connection be refused, and apiCall turns that into its
        // own message instead of throwing.
        server.close()
        val down = apiCall { api.me() } as ApiResult.Failure
        assertEquals("服务器拒绝连接，请确认后端已启动", down.message)
    }

    @Test
    fun latestSubmissionTreatsEmptyDataAsNoSubmission() = runBlocking {
        reply(200, """{"success":true,"data":null}""")
        val repo = ChildRepository(api, AppDatabase.get(ApplicationProvider.getApplicationContext()), tokenStore)
        // Here null data becomes Success(null), whereas apiCall alone reports empty data as a
        // failure.
        assertEquals(ApiResult.Success(null), repo.latestEnglishSubmission())
    }

    @Test
    fun withoutAuthSendsNoTokenAndOtherCallsStillDo() = runBlocking {
        tokenStore.saveSession("t2", UserDto("c1", "kid", null, "child"))
        repeat(2) { reply(200, """{"success":true,"data":{"uid":"c1","username":"kid","role":"child"}}""") }
        // Inside withoutAuth the header is omitted despite the saved session. The plain call
        // afterwards sends it again, and isActive is false once the block has returned.
        ApiClient.withoutAuth { api.me() }
        api.me()
        assertNull(server.takeRequest().headers["Authorization"])
        assertEquals("Bearer t2", server.takeRequest().headers["Authorization"])
        assertTrue(!NoAuthRequests.isActive())
    }

    @Test
    fun aSavedBaseUrlMovesTheNextRequest() = runBlocking {
        val other = MockWebServer().apply { start() }
        other.enqueue(MockResponse.Builder().body("""{"success":true,"data":{"uid":"p","username":"p","role":"parent"}}""").build())
        // The trailing slash is removed so the address is stored without one, yet the path below
        // still comes out right.
        tokenStore.saveBaseUrl(other.url("/").toString().removeSuffix("/"))
        assertTrue(apiCall { api.me() } is ApiResult.Success)
        assertEquals("/api/auth/me", other.takeRequest().url.encodedPath)
        // The first server received nothing, so the address is read per request rather than fixed
        // when the client was created.
        assertEquals(0, server.requestCount)
        other.close()
    }
}
