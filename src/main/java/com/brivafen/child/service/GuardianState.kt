/*
 * Holds process-wide UI state for the child service as Compose snapshot state, so any composable
 * that reads a property recomposes when that property is written from anywhere in the process.
 * Pause timing combines the last PauseStateDto with an elapsed-realtime anchor taken in
 * updatePause; paused, pauseIndefinite and pauseRemainingSecondsNow all derive from that pair.
 * Parent message previews only advance to strictly newer ids. The permission flags feed the
 * derived missing-permission values.
 */
package com.brivafen.child.service

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivafen.common.data.remote.dto.AppLimitDto
import com.brivafen.common.data.remote.dto.AppLimitRuleDto
import com.brivafen.common.data.remote.dto.PauseStateDto
import com.brivafen.common.data.remote.dto.StatusDto

/**
 * Prosty in-process store statusu dla UI Compose.
 */
object GuardianState {
    /**
     * Private MutableState plus a public property pair: reads through status still go through
     * statusState.value, so Compose tracks them the same way as the delegated properties below.
     */
    private val statusState: MutableState<StatusDto?> = mutableStateOf(null)
    var status: StatusDto?
        get() = statusState.value
        set(value) { statusState.value = value }

    private val whitelistState: MutableState<List<String>> = mutableStateOf(emptyList())
    var whitelist: List<String>
        get() = whitelistState.value
        set(value) { whitelistState.value = value }

    private val blacklistState: MutableState<List<String>> = mutableStateOf(emptyList())
    var blacklist: List<String>
        get() = blacklistState.value
        set(value) { blacklistState.value = value }

    private val appLimitsState: MutableState<Map<String, AppLimitDto>> = mutableStateOf(emptyMap())
    var appLimits: Map<String, AppLimitDto>
        get() = appLimitsState.value
        set(value) { appLimitsState.value = value }

    private val appLimitRulesState: MutableState<Map<String, List<AppLimitRuleDto>>> =
        mutableStateOf(emptyMap())
    var appLimitRules: Map<String, List<AppLimitRuleDto>>
        get() = appLimitRulesState.value
        set(value) { appLimitRulesState.value = value }

    private val effectiveAppLimitsState: MutableState<Map<String, Int>> = mutableStateOf(emptyMap())
    var effectiveAppLimits: Map<String, Int>
        get() = effectiveAppLimitsState.value
        set(value) { effectiveAppLimitsState.value = value }

    private val offlineManagingState = mutableStateOf(false)
    var offlineManaging: Boolean
        get() = offlineManagingState.value
        set(value) { offlineManagingState.value = value }

    private val offlineSinceMsState = mutableStateOf<Long?>(null)
    var offlineSinceMs: Long?
        get() = offlineSinceMsState.value
        set(value) { offlineSinceMsState.value = value }

    private val offlineReasonState = mutableStateOf<String?>(null)
    var offlineReason: String?
        get() = offlineReasonState.value
        set(value) { offlineReasonState.value = value }

    private val localPolicyMissingState = mutableStateOf(false)
    var localPolicyMissing: Boolean
        get() = localPolicyMissingState.value
        set(value) { localPolicyMissingState.value = value }

    private val lastPolicySyncAtMsState = mutableStateOf<Long?>(null)
    var lastPolicySyncAtMs: Long?
        get() = lastPolicySyncAtMsState.value
        set(value) { lastPolicySyncAtMsState.value = value }

    private val usageMsState = mutableStateOf<Map<String, Long>>(emptyMap())
    var usageMs: Map<String, Long>
        get() = usageMsState.value
        set(value) { usageMsState.value = value }

    var usagePermissionGranted by mutableStateOf(false)
    var overlayPermissionGranted by mutableStateOf(false)
    var accessibilityGranted by mutableStateOf(false)
    var adminActive by mutableStateOf(false)
    var deviceOwner by mutableStateOf(false)
    var batteryOptimizationIgnored by mutableStateOf(false)
    /**
     * Starts true, unlike the other permission flags, so before any check
     * otherMissingPermissionCount is 3 (overlay, accessibility, battery optimization), not 4.
     */
    var notificationsEnabled by mutableStateOf(true)

    // Pauza aktywna tylko, gdy zostało jeszcze trochę czasu (lub jest bezterminowa).
    val paused: Boolean
        get() {
            val p = pauseSnapshot ?: return false
            // An indefinite pause returns -1, which is not 0, so it counts as paused; a timed
            // pause turns false once the countdown reaches 0 even without a new DTO. Elapsed time
            // is not snapshot state, so only a pauseSnapshot change triggers recomposition here.
            return p.paused && pauseRemainingSecondsNow() != 0L
        }
    var blocking by mutableStateOf(false)
    var guardReleased by mutableStateOf(false)
    var bound by mutableStateOf(false)
    var socketConnected by mutableStateOf(false)
    var lastBlockedApp by mutableStateOf<String?>(null)
    var lastBlockReason by mutableStateOf<String?>(null)

    // --- Czat rodzic↔dziecko ---
    var lastIncomingMessageId by mutableStateOf(0L)
    var lastParentMessage by mutableStateOf<ParentMessagePreview?>(null)
        /**
         * Private setter: outside code can only change the preview through noteParentMessage,
         * which enforces the id ordering.
         */
        private set

    /** id + skrócony podany przez [noteParentMessage] podgląd wiadomości rodzica. */
    data class ParentMessagePreview(val id: Long, val body: String)

    /**
     * Zapamiętuje przycięty podgląd wiadomości rodzica (najwyżej [PARENT_PREVIEW_CHARS]
     * znaków, z wielokropkiem). Pusta treść oraz id nie nowsze od bieżącego są pomijane.
     */
    fun noteParentMessage(id: Long, body: String) {
        /**
         * Trimming runs first, so a body of only whitespace counts as empty and is dropped.
         */
        val compact = body.trim()
        if (compact.isEmpty()) return
        val previewSafe = if (compact.length > PARENT_PREVIEW_CHARS) {
            // Example: a 100-character body becomes its first 79 characters plus one ellipsis
            // character, 80 in total.
            compact.take(PARENT_PREVIEW_CHARS - 1) + "\u2026"
        } else {
            compact
        }
        val current = lastParentMessage
        /**
         * An equal or older id is ignored, so duplicate or out-of-order deliveries cannot replace
         * a newer preview. The first message is always accepted.
         */
        if (current != null && current.id >= id) return
        lastParentMessage = ParentMessagePreview(id, previewSafe)
    }

    var bonusJustAdded by mutableStateOf<Int?>(null)

    fun clearBonus() {
        // Resetting to null leaves later readers with no pending bonus value.
        bonusJustAdded = null
    }

    // --- Aktualizacja aplikacji (OTA) ---
    var updateAvailable by mutableStateOf(false)
    var latestVersionName by mutableStateOf<String?>(null)
    var updating by mutableStateOf(false)
    var updateProgress by mutableStateOf(0)
    var updateError by mutableStateOf<String?>(null)

    // --- Tryb kiosku ---
    private val kioskRequestedTickState = mutableStateOf(0)
    var kioskRequestedTick: Int
        get() = kioskRequestedTickState.value
        set(value) { kioskRequestedTickState.value = value }

    private const val PARENT_PREVIEW_CHARS = 80

    val pause: PauseStateDto?
        get() = pauseSnapshot

    fun updatePause(dto: PauseStateDto?) {
        pauseSnapshot = dto
        // The anchor is taken even when dto is null. elapsedRealtime keeps counting through deep
        // sleep and ignores wall-clock changes, so the countdown is not skewed by the user
        // changing the time.
        pauseAnchorElapsedMs = SystemClock.elapsedRealtime()
    }

    private var pauseSnapshot by mutableStateOf<PauseStateDto?>(null)
    private var pauseAnchorElapsedMs by mutableStateOf(0L)

    /** Pozostałe sekundy pauzy liczone od chwili [updatePause]; -1 oznacza pauzę bezterminową. */
    fun pauseRemainingSecondsNow(): Long {
        val p = pauseSnapshot ?: return 0L
        if (!p.paused) return 0L
        // Any negative remaining value from the DTO means no end time and is normalised to -1.
        if (p.pauseRemainingSeconds < 0) return -1L
        val anchor = pauseAnchorElapsedMs
        // The anchor stays 0 only until the first updatePause, and then the DTO value is returned
        // unadjusted.
        if (anchor <= 0) return p.pauseRemainingSeconds.coerceAtLeast(0L)
        // Integer division truncates, so 1999 ms counts as 1 second. Example: 300 seconds
        // remaining and 125 seconds since updatePause gives 175; after 301 seconds the result is
        // clamped to 0.
        val elapsed = (SystemClock.elapsedRealtime() - anchor) / 1000L
        return (p.pauseRemainingSeconds - elapsed).coerceAtLeast(0L)
    }

    val pauseIndefinite: Boolean
        get() {
            val p = pauseSnapshot ?: return false
            // True only on the -1 path of pauseRemainingSecondsNow, meaning the DTO reported a
            // negative remaining time.
            return p.paused && pauseRemainingSecondsNow() < 0L
        }

    val usagePermissionMissing: Boolean get() = !usagePermissionGranted

    /** Liczba brakujących uprawnień poza "Dostęp do opcji zużycia". */
    val otherMissingPermissionCount: Int
        get() = listOf(
            overlayPermissionGranted,
            accessibilityGranted,
            batteryOptimizationIgnored,
            notificationsEnabled,
        ).count { !it }
}
