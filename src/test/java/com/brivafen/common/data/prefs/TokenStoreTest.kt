/*
 * Checks TokenStore persistence and address handling. A second instance on the same context must
 * see the saved session, address and bound child. Logout must drop only the token and user, and
 * blank or legacy addresses must resolve to the default.
 */
package com.brivafen.common.data.prefs

import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.data.remote.dto.UserDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    private fun store() = TokenStore(ApplicationProvider.getApplicationContext())

    @Test
    fun sessionAndAddressSurviveANewInstanceAndLogoutClearsOnlyTheSession() = runBlocking {
        val store = store()
        store.saveSession("tok", UserDto("c1", "kid", "Kid", "child"))
        store.saveBaseUrl("http://127.0.0.1:8787")
        store.saveBoundChild("c1")
        // A separate instance shows the values were persisted. warmUp runs before the
        // non-suspending currentToken and currentBaseUrl reads.
        val reopened = store().apply { warmUp() }
        assertEquals("tok", reopened.currentToken())
        // The address was saved without a trailing slash and comes back with one appended.
        assertEquals("http://127.0.0.1:8787/", reopened.currentBaseUrl())
        assertEquals(UserDto("c1", "kid", "Kid", "child"), reopened.userFlow.first())
        reopened.clearSession()
        assertNull(reopened.currentToken())
        assertNull(reopened.userFlow.first())
        assertEquals("c1", reopened.boundChildUid())
        assertEquals("http://127.0.0.1:8787/", reopened.baseUrlFlow.first())
    }

    @Test
    fun blankAndLegacyAddressesFallBackToTheDefault() {
        val store = store()
        assertEquals(TokenStore.DEFAULT_BASE_URL, store.resolveBaseUrl(null))
        assertEquals(TokenStore.DEFAULT_BASE_URL, store.resolveBaseUrl("  "))
        // This legacy address is replaced by the default even though it is well-formed.
        assertEquals(TokenStore.DEFAULT_BASE_URL, store.resolveBaseUrl("http://10.0.2.2:3000/"))
        // Surrounding spaces are trimmed, and any other address is kept as given.
        assertEquals("http://192.0.2.1:3000/", store.resolveBaseUrl(" http://192.0.2.1:3000/ "))
    }
}
