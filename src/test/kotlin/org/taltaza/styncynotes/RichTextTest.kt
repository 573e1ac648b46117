/*
 * Drives the Note screen's body and formats dialog the way a user would. It selects text and
 * toggles a format, switches list prefixes, ticks a checkbox by placing the cursor on it, and
 * continues a list with Enter. open() picks NOTES_JSON, taps the note whose body shows the given
 * text, and waits for the Note screen. choose() opens the dialog and taps one entry by its label.
 */
package org.taltaza.styncynotes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
/** The Note screen's rich text, through the formats dialog and the body, as a user edits it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp") // a phone tall enough for the whole formats dialog
class RichTextTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppDriver(compose)
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var file: File

    private fun open(body: String) {
        file = tmp.notesFile()
        app.start().pick(file)
        app.waitForText(body)
        body(body).performClick()
        app.waitForDescription("format options")
    }

    private fun body(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    private fun choose(format: String) {
        compose.onNodeWithContentDescription("format options").performClick()
        compose.onNodeWithText(format).performClick()
        compose.waitForIdle()
    }

    @Test
    fun aFormatIsAppliedToTheSelectionAndRemovedByApplyingItAgain() {
        open(" • one")
        // ' • one' starts with a three-character prefix, so 3..6 selects exactly 'one'.
        body(" • one").performTextInputSelection(TextRange(3, 6))
        choose("Italic")
        assertTrue(app.savedText(file).contains("\"text\": \"#bullet:#tag:italic:one#tag:italic:\""))
        body(" • one").performTextInputSelection(TextRange(3, 6))
        choose("Italic")
        assertTrue(app.savedText(file).contains("\"text\": \"#bullet:one\""))
    }

    @Test
    fun listTogglesAddSwapAndRemoveTheLinePrefix() {
        open(" • one")
        // The bullet entry first removes the existing bullet, leaving 'one'. The checkbox entry
        // then adds ' ☐ ', and the bullet entry swaps it back.
        choose("•")
        app.waitForText("one")
        choose("☐")
        app.waitForText(" ☐ one")
        choose("•")
        app.waitForText(" • one")
    }

    @Test
    fun tappingACheckboxTicksIt() {
        open(" ☐  milk\nBold plain")
        // Offset 2 falls inside the ' ☐ ' prefix of the first line. Placing the cursor there ticks
        // the box, and the saved markup changes from #check:0 to #check:1.
        body(" ☐  milk\nBold plain").performTextInputSelection(TextRange(2))
        app.waitForText(" ☑  milk\nBold plain")
        assertTrue(app.savedText(file).contains("\"text\": \"#check:1 milk\\n#tag:bold:Bold#tag:bold: plain\""))
    }

    @Test
    fun enterAfterAListLineContinuesTheList() {
        open(" • one")
        // Offset 6 is the end of ' • one', so the typed newline ends a list line.
        body(" • one").performTextInputSelection(TextRange(6))
        body(" • one").performTextInput("\ntwo")
        app.waitForText(" • one\n • two")
    }
}
