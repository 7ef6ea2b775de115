/*
 * Tests ChildRepository against a MockWebServer and the app's Room database. Binding stores the
 * child uid only when the code is accepted. A fetched policy is written to the local cache and
 * read back equal, and a cached row that holds no policy is treated as broken and removed. The
 * repository is built in a field initializer because the base URL must be saved before
 * ApiClient.create. tearDown clears the policy table so cached rows do not carry over into other
 * tests.
 */
package com.brivafen.common.data.repository

import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.local.AppDatabase
import com.brivafen.common.data.local.PolicyCache
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.ApiClient
import com.brivafen.common.data.remote.ApiResult
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChildRepositoryTest {
    private val server = MockWebServer().apply { start() }
    private val db = AppDatabase.get(ApplicationProvider.getApplicationContext())
    private val tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
    private val repo = runBlocking {
        tokenStore.saveBaseUrl(server.url("/").toString())
        ChildRepository(ApiClient.create(tokenStore), db, tokenStore)
    }

    @After
    fun tearDown() {
        server.close()
        runBlocking { db.policyDao().clear() }
    }

    private fun reply(body: String) = server.enqueue(MockResponse.Builder().body(body).build())

    @Test
    fun bindKeepsTheChildOnlyWhenTheCodeIsAccepted() = runBlocking {
        reply("""{"success":true,"data":{"childUid":"c7","parentUid":"p1","boundAt":"now"}}""")
        reply("""{"success":false,"error":"邀请码无效"}""")
        assertTrue(repo.bind("123456") is ApiResult.Success)
        // The rejected second bind returns the server's message and leaves the uid from the first
        // bind in place.
        assertEquals(ApiResult.Failure("邀请码无效"), repo.bind("000000"))
        assertEquals("c7", tokenStore.boundChildUid())
        // takeRequest yields the first bind's request, whose body carries the code exactly as
        // passed.
        assertEquals("""{"code":"123456"}""", server.takeRequest().body?.utf8())
    }

    @Test
    fun thePolicyIsCachedAndABrokenCacheIsDropped() = runBlocking {
        tokenStore.saveBoundChild("c1")
        reply(
            """{"success":true,"data":{"policy":{"childUid":"c1","totalDailyLimitMinutes":90,"blacklist":["g"]},
            "status":{"date":"2026-12-15","dayOfWeek":2,"minuteOfDay":600,"totalDailyLimitMinutes":90,"bonusMinutesToday":0,
            "totalAvailableMinutes":90,"totalUsedMinutes":10,"totalRemainingMinutes":80,"locked":false}}}"""
        )
        // policy() fetches and caches. No second reply is queued, so cachedPolicy must answer from
        // the database alone.
        val fetched = (repo.policy() as ApiResult.Success).data
        val cached = repo.cachedPolicy()
        assertEquals(fetched, cached)
        assertEquals(listOf("g"), cached?.policy?.blacklist)

        // A row whose policy is null counts as broken: cachedPolicy returns null and also deletes
        // the row.
        db.policyDao().put(PolicyCache(childUid = "c1", json = """{"policy":null}"""))
        assertNull(repo.cachedPolicy())
        assertNull(db.policyDao().get("c1"))
    }
}
