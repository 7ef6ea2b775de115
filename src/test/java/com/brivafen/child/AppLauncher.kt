/*
 * Starts the child app inside Robolectric through a single JUnit method and captures its first
 * screen. The server address goes into the app's DataStore file before anything touches the
 * application, which LazyApplication does not create until getApplicationContext. MainActivity is
 * then built and resumed, and the main looper is driven until Compose shows text. The decor view
 * is then drawn into a bitmap saved as PNG. main lets the class run as a plain program and turns
 * the JUnit result into the exit code.
 */
package com.brivafen.child

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The start (build/start.sh), not a test: Robolectric, the Android host here, creates the real
 * ChildApp and MainActivity; before that, the app's own server-address setting is saved as the
 * stand-in server's address. Once the first page has loaded, the screen goes to a PNG and its
 * texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ChildApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @Test
    fun start() {
        // Must come first: with lazy loading, ChildApp is created only on the next line, after the
        // address is already in the file.
        seedServerAddress(System.getProperty("brivafen.serverUrl"))
        ApplicationProvider.getApplicationContext<ChildApp>()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first wait lasts until any text appears, up to 30 seconds.
        awaitTexts(activity) { it.isNotEmpty() }
        // This wait never ends early, so it always drives the screen for a full second and returns
        // the texts shown after that.
        val texts = awaitTexts(activity, Duration.ofSeconds(1)) { false }
        val root = activity.window.decorView
        val png = File(System.getProperty("brivafen.screenshot") ?: "start.png").absoluteFile
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Native graphics mode makes this draw produce real pixels of what Compose rendered.
        root.draw(Canvas(bitmap))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Texts on the screen:")
        texts.forEach { println("  $it") }
        println("Screen saved as $png")
    }

    companion object {
        /** Runs the main looper (and real time) until [done] holds for the screen's texts, or [limit] passes. */
        fun awaitTexts(activity: Activity, limit: Duration = Duration.ofSeconds(30), done: (List<String>) -> Boolean): List<String> {
            val until = System.currentTimeMillis() + limit.toMillis()
            var texts: List<String>
            do {
                // The real sleep lets background threads such as network calls make progress,
                // while idleFor advances the main looper clock by 100 ms and runs what is due.
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // Texts are gathered from every Compose root in the view tree, using unmerged
                // semantics so each Text node is read on its own.
                texts = composeRoots(activity.window.decorView).flatMap { visibleTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
            } while (!done(texts) && System.currentTimeMillis() < until)
            return texts
        }

        private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * Depth first, parent before children; an editable field adds its text only when it is not
         * blank.
         */
        private fun visibleTexts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotBlank() }) +
                node.children.flatMap { visibleTexts(it) }

        /** Saves the app's server address where ChildApp's TokenStore reads it, before the app exists. */
        fun seedServerAddress(url: String) = runBlocking {
            val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.brivafen.child-dataDir").toFile()
            val job = Job()
            val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
                File(dataDir, "files/datastore/session.preferences_pb")
            }
            store.edit { it[stringPreferencesKey("base_url")] = url }
            // Cancelling and joining the scope shuts this DataStore down before the app opens its
            // own on the same file, because DataStore refuses two active instances for one file.
            job.cancel()
            job.join()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // Runs this class's single method, prints each failure's trace, and exits with 0 on
            // success and 1 otherwise.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
