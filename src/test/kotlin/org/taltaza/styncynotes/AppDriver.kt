package org.taltaza.styncynotes

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.taltaza.styncynotes.host.HostDocumentsProvider

/**
 * Starts MainActivity the way a user does, with settings cleared first (one DataStore serves the
 * whole test JVM), plays the system's document picker, and closes the activity after the test.
 */
class AppDriver(private val compose: ComposeTestRule) : ExternalResource() {
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun after() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun start(clearSettings: Boolean = true): AppDriver {
        if (clearSettings) runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    fun restart(): AppDriver {
        scenario.close()
        return start(clearSettings = false)
    }

    /** Taps the no-file dialog's button and answers the picker with [file]. */
    fun pick(file: File): AppDriver {
        compose.onNodeWithText("Choose notes file").performClick()
        compose.waitForIdle()
        scenario.onActivity { HostDocumentsProvider.answerPicker(it, file) }
        return this
    }

    /**
     * Lets the save delay pass on the main looper's clock (each edit's wait starts when the one
     * before it ends, so two edits need two delays) and reads [file].
     */
    fun savedText(file: File): String {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        compose.waitForIdle()
        return file.readText()
    }

    fun waitForText(text: String, timeoutMillis: Long = 10_000, substring: Boolean = false) =
        compose.waitUntil(timeoutMillis) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForDescription(description: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForNoText(text: String, timeoutMillis: Long = 10_000) =
        compose.waitUntil(timeoutMillis) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}
