package org.taltaza.styncynotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startWithoutNotesFileShowsNoFileDialog() {
        AppDriver(compose).start()
        compose.waitForIdle()
        AppDriver(compose).waitForText("No notes file")
        AppDriver(compose).waitForText("Choose notes file")
    }
}
