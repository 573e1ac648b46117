/*
 * With settings cleared and no file picked, the app must open on the no-file dialog, which offers
 * to choose a notes file.
 */
package org.taltaza.styncynotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppDriver(compose)

    @Test
    fun startWithoutNotesFileShowsNoFileDialog() {
        app.start()
        compose.waitForIdle()
        app.waitForText("No notes file")
        app.waitForText("Choose notes file")
    }
}
