/*
 * Tests the notes grid and the Note screen. It covers opening a note by tapping its body, going
 * back, adding a note, editing the title and body, recolouring, and deleting behind a
 * confirmation. Every test starts from NOTES_JSON. Saved output is checked by matching exact JSON
 * fragments, so the tests rely on color coming before title, title before text, and note fields
 * being indented by twelve spaces.
 */
package org.taltaza.styncynotes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppDriver(compose)
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var file: File

    private fun start() {
        file = tmp.notesFile()
        app.start().pick(file)
        app.waitForText("Today")
    }

    /**
     * ' • one' is how Today's '#bullet:one' body is shown. Tapping it opens the note, and the
     * 'format options' button shows that the Note screen is up.
     */
    private fun openToday() {
        compose.onNode(hasSetTextAction() and hasText(" • one")).performClick()
        app.waitForDescription("format options")
    }

    @Test
    fun tappingABodyOpensTheNoteAndBackReturnsToTheGrid() {
        start()
        openToday()
        compose.onNodeWithText("Household ToDo").assertDoesNotExist()
        compose.onNodeWithContentDescription("Navigate back").performClick()
        app.waitForText("Household ToDo")
        compose.onNodeWithContentDescription("format options").assertDoesNotExist()
    }

    @Test
    fun addMakesAYellowNewNoteAndOpensIt() {
        start()
        compose.onNodeWithContentDescription("Add").performClick()
        app.waitForText("New Note")
        compose.onNodeWithContentDescription("format options").assertExists()
        compose.onNodeWithText("Today").assertDoesNotExist()
        // A new note gets the yellow colour and the title 'New Note', and it is written to the
        // file even though nothing was typed.
        assertTrue(app.savedText(file).contains("\"color\": \"yellow\",\n            \"title\": \"New Note\""))
    }

    @Test
    fun theNoteScreenEditsTitleAndBody() {
        start()
        openToday()
        compose.onNode(hasSetTextAction() and hasText("Today")).performTextReplacement("Tomorrow")
        compose.onNode(hasSetTextAction() and hasText(" • one")).performTextInput(" two")
        app.waitForText(" • one two")
        compose.onNodeWithContentDescription("Navigate back").performClick()
        app.waitForText("Tomorrow")
        app.waitForText(" • one two")
        val saved = app.savedText(file)
        // The bullet prefix shown as ' • ' is saved back as '#bullet:', so the typed ' two'
        // appears in the markup as '#bullet:one two'.
        assertTrue(saved, saved.contains("\"title\": \"Tomorrow\",\n            \"text\": \"#bullet:one two\""))
    }

    @Test
    fun aChosenColourRecoloursTheNote() {
        start()
        openToday()
        compose.onNodeWithContentDescription("change color").performClick()
        // Every Color entry is offered under its lowercase name. After green is chosen, 'magenta'
        // going away shows that the menu has closed.
        for (colour in org.taltaza.styncynotes.data.Color.entries) compose.onNodeWithText(colour.name.lowercase()).assertExists()
        compose.onNodeWithText("green").performClick()
        app.waitForNoText("magenta")
        assertTrue(app.savedText(file).contains("\"color\": \"green\",\n            \"title\": \"Today\""))
    }

    @Test
    fun deletingAsksFirstAndCancelKeepsTheNote() {
        start()
        // The second delete button belongs to Today, the second note in the file.
        compose.onAllNodesWithContentDescription("delete note")[1].performClick()
        app.waitForText("Delete note 'Today'?")
        compose.onNodeWithText("Cancel").performClick()
        app.waitForNoText("Delete note 'Today'?")
        compose.onNodeWithText("Today").assertExists()

        compose.onAllNodesWithContentDescription("delete note")[1].performClick()
        compose.onNodeWithText("OK").performClick()
        app.waitForNoText("Today")
        compose.onNodeWithText("Household ToDo").assertExists()
    }

    @Test
    fun deletingTheOpenNoteLeavesTheNoteScreen() {
        start()
        openToday()
        compose.onNodeWithContentDescription("delete note").performClick()
        compose.onNodeWithText("OK").performClick()
        app.waitForText("Household ToDo")
        app.waitForNoText("Today")
        compose.onNodeWithContentDescription("format options").assertDoesNotExist()
        // A single "title" left in the file shows that the open note was removed and not only
        // closed.
        assertEquals(1, Regex("\"title\"").findAll(app.savedText(file)).count())
    }
}
