/*
 * Checks PermissionGuideScreen against six system settings that Robolectric's shadows control.
 * With all of them off, each "去开启" button must open its own settings page, in a fixed order. With
 * all of them on, the recheck must update GuardianState and leave no item marked as missing. The
 * helper system flips every setting together, so the screen sees either none or all of them
 * granted.
 */
package com.brivafen.child.ui.guide

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brivafen.child.service.AppWatchAccessibilityService
import com.brivafen.child.service.GuardianState
import com.brivafen.child.ui.showScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {
    /**
     * The empty rule starts no content of its own, and showScreen supplies the screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Grants or withdraws, in the system's stand-ins, the six permissions the guide checks; withdrawn
     * notifications are turned off in the settings while their runtime permission stays granted.
     */
    private fun system(granted: Boolean) {
        // Usage access is an app op for this uid and package, and MODE_IGNORED takes it away.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), app.packageName, if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        ShadowSettings.setCanDrawOverlays(granted)
        // The accessibility service counts as on only while its flattened component name is in the
        // secure setting. An empty string lists no service.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (granted) ComponentName(app, AppWatchAccessibilityService::class.java).flattenToString() else "")
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, granted)
        ShadowAlarmManager.setCanScheduleExactAlarms(granted)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(granted)
    }

    @Test
    fun eachMissingItemOpensItsSettingsPageAndTheRecheckRefreshesTheGuardianState() {
        system(granted = false)
        showScreen { PermissionGuideScreen(onBack = {}) }
        compose.onNodeWithText("还差 6 项：当前限制可能不完全生效").assertExists()
        // Each of the six items is still missing after its click, so the list of "去开启" buttons
        // keeps all six and index i stays valid. Each button is scrolled into view before the
        // click, and the action of the activity it started is collected.
        val pages = (0 until 6).map { i ->
            compose.onAllNodesWithText("去开启")[i].performScrollTo().performClick()
            shadowOf(Looper.getMainLooper()).idle() // a permission request answers in a posted callback
            shadowOf(app).nextStartedActivity.action
        }
        // The expected order is accessibility, usage access, overlay, battery optimisation,
        // notifications, then exact alarms.
        assertEquals(listOf("android.settings.ACCESSIBILITY_DETAILS_SETTINGS", Settings.ACTION_USAGE_ACCESS_SETTINGS,
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), pages)

        system(granted = true)
        // The checks come right after the click, so the recheck must have updated GuardianState by
        // the time Compose is idle.
        compose.onAllNodesWithText("我已开启，重新检测")[0].performScrollTo().performClick()
        assertTrue(GuardianState.usagePermissionGranted)
        assertEquals(0, GuardianState.otherMissingPermissionCount)
        compose.onNodeWithText("全部已开启").performScrollTo()
        // After the recheck, no "未开启" label remains anywhere on the guide.
        compose.onNodeWithText("未开启").assertDoesNotExist()
    }
}
