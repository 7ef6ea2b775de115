/*
 * Persists a login session, server base URL, bound child uid and parent lock hash in one
 * preferences DataStore, exposed as flows and suspend reads. Token and base URL are mirrored in
 * volatile fields so currentToken and currentBaseUrl answer without suspending. warmUp loads those
 * fields from disk, and saveSession, saveBaseUrl and clearSession update them alongside each
 * write.
 */
package com.brivafen.common.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brivafen.common.data.remote.dto.UserDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every TokenStore reaching context.dataStore shares the same "session"
 * file.
 */
private val Context.dataStore by preferencesDataStore(name = "session")

/**
 * 默认直接连公网 HTTPS 部署，可通过 [saveBaseUrl] 修改。
 */
class TokenStore(private val context: Context) {

    companion object {
        /** 旧会话中的此值会自动视为无效并改用 [DEFAULT_BASE_URL]。 */
        private const val LEGACY_EMULATOR_BASE_URL = "http://10.0.2.2:3000/"

        internal val KEY_TOKEN = stringPreferencesKey("token")
        internal val KEY_UID = stringPreferencesKey("uid")
        internal val KEY_USERNAME = stringPreferencesKey("username")
        internal val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")
        internal val KEY_ROLE = stringPreferencesKey("role")
        internal val KEY_BASE_URL = stringPreferencesKey("base_url")
        private val KEY_CHILD_UID = stringPreferencesKey("bound_child_uid")
        private val KEY_PARENT_LOCK = stringPreferencesKey("parent_lock_hash")
        private val KEY_SERVER_HOST = stringPreferencesKey("server_host")

        const val DEFAULT_BASE_URL = "https://203.0.113.10/"
    }

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }

    // Null until warmUp or saveSession runs, so a fresh process reports no token before warmUp
    // even when one is stored.
    @Volatile
    private var cachedToken: String? = null

    // Holds the default until warmUp or saveBaseUrl replaces it.
    @Volatile
    private var cachedBaseUrl: String = DEFAULT_BASE_URL

    val roleFlow: Flow<String?> = context.dataStore.data.map { it[KEY_ROLE] }

    val baseUrlFlow: Flow<String> =
        context.dataStore.data.map { prefs -> resolveBaseUrl(prefs[KEY_BASE_URL]) }

    // A missing uid means no session and yields null, while a missing username or role becomes an
    // empty string.
    val userFlow: Flow<UserDto?> = context.dataStore.data.map { prefs ->
        val uid = prefs[KEY_UID] ?: return@map null
        UserDto(
            uid = uid,
            username = prefs[KEY_USERNAME].orEmpty(),
            displayName = prefs[KEY_DISPLAY_NAME],
            role = prefs[KEY_ROLE].orEmpty(),
        )
    }

    fun currentToken(): String? = cachedToken

    fun currentBaseUrl(): String = cachedBaseUrl

    /** 清洗存储的 baseUrl：空值或旧模拟器地址回退为默认地址 */
    internal fun resolveBaseUrl(stored: String?): String {
        // Trimming first maps a blank value to the default and strips spaces from a real URL.
        val trimmed = stored?.trim().orEmpty()
        if (trimmed.isEmpty()) return DEFAULT_BASE_URL
        if (trimmed == LEGACY_EMULATOR_BASE_URL) return DEFAULT_BASE_URL
        return trimmed
    }

    // It is the only step that copies stored values into the caches, so callers should await it
    // before relying on currentToken.
    suspend fun warmUp() {
        val prefs = context.dataStore.data.first()
        cachedToken = prefs[KEY_TOKEN]
        cachedBaseUrl = resolveBaseUrl(prefs[KEY_BASE_URL])
    }

    suspend fun saveSession(token: String, user: UserDto) {
        // The cache changes before the write finishes, so currentToken already reports the new
        // token.
        cachedToken = token
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_UID] = user.uid
            prefs[KEY_USERNAME] = user.username
            prefs[KEY_ROLE] = user.role
            // Removing the key keeps a previous user's display name out of userFlow.
            if (user.displayName != null) prefs[KEY_DISPLAY_NAME] = user.displayName else prefs.remove(KEY_DISPLAY_NAME)
        }
    }

    suspend fun saveBaseUrl(url: String) {
        val normalized = if (url.endsWith("/")) url else "$url/"
        cachedBaseUrl = normalized
        context.dataStore.edit { prefs -> prefs[KEY_BASE_URL] = normalized }
    }

    suspend fun saveBoundChild(childUid: String) {
        context.dataStore.edit { prefs -> prefs[KEY_CHILD_UID] = childUid }
    }

    suspend fun boundChildUid(): String? =
        context.dataStore.data.first()[KEY_CHILD_UID]

    suspend fun saveParentLockHash(hash: String) {
        context.dataStore.edit { prefs -> prefs[KEY_PARENT_LOCK] = hash }
    }

    suspend fun parentLockHash(): String? =
        context.dataStore.data.first()[KEY_PARENT_LOCK]

    // Only session keys are removed, so the base URL, bound child and parent lock survive logout.
    suspend fun clearSession() {
        cachedToken = null
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_UID)
            prefs.remove(KEY_USERNAME)
            prefs.remove(KEY_DISPLAY_NAME)
            prefs.remove(KEY_ROLE)
        }
    }
}
