/*
 * Checks how UsageRepository queues and uploads daily usage, using an in-memory Room database.
 * saveDay writes per-app and per-slot rows, and reportUsage sends the unreported rows as one
 * request per date, oldest first. Rows are marked reported only after a successful reply. Saving
 * identical values again leaves rows reported, while a changed value re-queues just that row. The
 * unreported helper flattens both row kinds into date and key pairs so one assertion covers apps
 * and slots together.
 */
package com.brivafen.common.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.local.AppDatabase
import com.brivafen.common.data.local.InstalledAppRecord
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageRepositoryTest {
    private val server = MockWebServer()
    private lateinit var db: AppDatabase
    private lateinit var repo: UsageRepository

    @Before
    fun setUp() = runBlocking {
        server.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val tokenStore = TokenStore(context)
        tokenStore.saveBaseUrl(server.url("/").toString())
        // An in-memory database gives each test empty tables and disappears when closed in
        // tearDown.
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        repo = UsageRepository(ApiClient.create(tokenStore), db)
    }

    @After
    fun tearDown() {
        db.close()
        server.close()
    }

    /**
     * Every reply carries the same success body with a chosen date, so the HTTP code alone decides
     * the outcome.
     */
    private fun reply(code: Int, date: String) = server.enqueue(
        MockResponse.Builder().code(code)
            .body("""{"success":true,"data":{"date":"$date","reportedApps":1,"reportedSlots":0,"totalUsedMinutes":1}}""")
            .build()
    )

    private suspend fun unreported() =
        db.usageDao().unreportedAppRecords().map { it.date to it.packageName } +
            db.usageDao().unreportedSlotRecords().map { it.date to it.slotId }

    @Test
    fun rowsAreMarkedReportedOnlyOnceTheServerAcceptsThemAndStayMarkedUntilTheyChange() = runBlocking {
        db.usageDao().upsertInstalledApps(listOf(InstalledAppRecord("com.game", "Game")))
        // Two apps and one slot give three unreported rows. com.game has a name from the
        // installed-app table and com.launcher has none.
        repo.saveDay("2025-03-01", mapOf("com.game" to 600_000L, "com.launcher" to 60_000L), mapOf("s1" to 10))

        reply(500, "2025-03-01")
        // The set passed marks com.launcher as a system component in the upload. On a 500 nothing
        // is marked, so all three rows stay queued.
        assertTrue(repo.reportUsage(setOf("com.launcher")) is ApiResult.Failure)
        assertEquals(3, unreported().size)

        reply(200, "2025-03-01")
        assertTrue(repo.reportUsage(setOf("com.launcher")) is ApiResult.Success)
        // The first recorded request is the failed attempt, so only the second body is inspected.
        server.takeRequest()
        val body = server.takeRequest().body!!.utf8()
        assertTrue(body, body.contains(""""packageName":"com.game","totalForegroundMs":600000,"appName":"Game","isSystemComponent":false"""))
        // An app absent from the installed list is sent without an appName field.
        assertTrue(body, body.contains(""""packageName":"com.launcher","totalForegroundMs":60000,"isSystemComponent":true"""))
        assertTrue(body, body.contains(""""slots":[{"slotId":"s1","usedMinutes":10}]"""))
        assertEquals(emptyList<Any>(), unreported())

        // The same values again change nothing; a grown total is queued again on its own.
        repo.saveDay("2025-03-01", mapOf("com.game" to 600_000L, "com.launcher" to 60_000L), mapOf("s1" to 10))
        // null means nothing was queued, so no request is made and no reply is consumed.
        assertNull(repo.reportUsage())
        repo.saveDay("2025-03-01", mapOf("com.game" to 660_000L, "com.launcher" to 60_000L), mapOf("s1" to 11))
        // Only the grown app total and the raised slot minutes are queued again; the unchanged
        // com.launcher row stays reported.
        assertEquals(listOf("2025-03-01" to "com.game", "2025-03-01" to "s1"), unreported())
    }

    @Test
    fun eachDateIsOneRequestOldestFirstAndAFailureStopsTheRest() = runBlocking {
        // The later date is saved first, showing that upload order comes from the date and not
        // from insertion.
        repo.saveDay("2025-03-02", mapOf("com.game" to 1_000L), emptyMap())
        repo.saveDay("2025-03-01", mapOf("com.game" to 2_000L), emptyMap())
        reply(200, "2025-03-01")
        reply(500, "2025-03-02")
        assertTrue(repo.reportUsage() is ApiResult.Failure)
        assertTrue(server.takeRequest().body!!.utf8().contains(""""date":"2025-03-01""""))
        // The accepted earlier date is marked reported, while the failed date stays queued for the
        // next run.
        assertEquals(listOf("2025-03-02" to "com.game"), unreported())
    }
}
