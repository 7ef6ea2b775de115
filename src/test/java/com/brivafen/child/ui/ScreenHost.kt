/*
 * Registers ComponentActivity with Robolectric's package manager and launches it. It then sets the
 * given composable as the activity's content inside the app theme. The scenario is returned so the
 * caller can drive it and close it.
 */
package com.brivafen.child.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivafen.common.ui.theme.BrivaFenTheme
import org.robolectric.Shadows.shadowOf

/** Shows [content] in a plain activity, in the app's theme, for a test's createEmptyComposeRule. */
fun showScreen(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Without this, launch could not resolve the activity, because nothing declares it.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java)
        .onActivity { it.setContent { BrivaFenTheme { content() } } }
}
