/*
 * Tests the app against a real notes file. It covers picking the file, keeping the file and group
 * across a restart, writing edits back after the save delay, keeping edits through a failed save,
 * showing changes made on disk, and reporting a file that is not JSON. NOTES_JSON and notesFile
 * are the fixture that the other UI tests in this package also use. The last test calls main()
 * from the data package and checks what it prints.
 */
package org.taltaza.styncynotes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.taltaza.styncynotes.data.main
import org.taltaza.styncynotes.host.HostDocumentsProvider

const val NOTES_JSON = """{
    "General": [
        {"x": 1, "y": 2, "height": 300, "width": 400, "color": "blue", "title": "Household ToDo", "text": "#check:0 milk\n#tag:bold:Bold#tag:bold: plain"},
        {"x": 5, "y": 6, "height": 300, "width": 400, "color": "red", "title": "Today", "text": "#bullet:one"}
    ],
    "Work": []
}"""

/** A notes.json in this folder holding [text]. */
fun TemporaryFolder.notesFile(text: String = NOTES_JSON): File = newFile("notes.json").apply { writeText(text) }

@RunWith(RobolectricTestRunner::class)
class NotesFileTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppDriver(compose)
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pickedFileShowsItsNotesAndARestartKeepsFileAndGroup() {
        app.start().pick(tmp.notesFile())
        app.waitForText("Household ToDo")
        app.waitForText("Today")
        compose.onNode(hasSetTextAction() and hasText("General")).performClick()
        compose.onNodeWithText("Work").performClick()
        app.waitForNoText("Household ToDo")

        // restart keeps the settings, so Work is still the current group and no picker is shown
        // again.
        app.restart()
        app.waitForText("Work")
        compose.onNode(hasSetTextAction() and hasText("Work")).assertExists()
        compose.onNodeWithText("Household ToDo").assertDoesNotExist()
    }

    @Test
    fun editsReachTheFileInStickyPyMarkupAfterTheSaveDelay() {
        val file = tmp.notesFile()
        app.start().pick(file)
        app.waitForText("Today")
        compose.onNode(hasSetTextAction() and hasText("Today")).performTextInput("Later ")
        app.waitForText("Later Today")
        // savedText idles the main looper for 11 seconds, which covers one save delay. The
        // untouched notes must keep their markup, with the newline written as an escaped \n in
        // JSON.
        val saved = app.savedText(file)
        assertTrue(saved, saved.contains("Later Today"))
        assertTrue(saved, saved.contains("#bullet:one"))
        assertTrue(saved, saved.contains("#check:0 milk\\n#tag:bold:Bold#tag:bold: plain"))
    }

    @Test
    fun aSaveThatFailsKeepsItsEditsForTheNextSave() {
        val file = tmp.notesFile()
        app.start().pick(file)
        app.waitForText("Today")
        // The document can't be opened for a while, as when its access is revoked.
        HostDocumentsProvider.file = null
        compose.onNode(hasSetTextAction() and hasText("Today")).performTextInput("Later ")
        // openFile throws while file is null, so this save fails. The next save, made after the
        // file is back, must contain both edits, which shows that the failed edit was kept.
        app.savedText(file)
        HostDocumentsProvider.file = file
        compose.onNode(hasSetTextAction() and hasText("Household ToDo")).performTextInput("Old ")
        val saved = app.savedText(file)
        assertTrue(saved, saved.contains("Later Today") && saved.contains("Old Household ToDo"))
    }

    @Test
    fun aChangeOnDiskShowsWithinASecondOrSo() {
        val file = tmp.notesFile()
        app.start().pick(file)
        app.waitForText("Today")
        file.writeText(NOTES_JSON.replace("Today", "Changed elsewhere"))
        // The modified time is moved 10 seconds ahead so that the time the provider reports is
        // sure to change. The app then has 3 seconds to show the new title.
        file.setLastModified(System.currentTimeMillis() + 10_000)
        app.waitForText("Changed elsewhere", timeoutMillis = 3_000)
    }

    @Test
    fun anUnreadableFileShowsTheErrorAndAsksAgain() {
        // The message comes from the failure handler in MainActivity. That handler also unsets the
        // stored URI, which brings back the no-file dialog's button.
        app.start().pick(tmp.notesFile("this is not JSON"))
        app.waitForText("Couldn't read the notes file", substring = true)
        compose.onNodeWithText("Choose notes file").assertExists()
    }

    @Test
    fun settingsLetsTheUserChooseTheFileAgain() {
        app.start().pick(tmp.notesFile())
        app.waitForText("Today")
        compose.onNodeWithContentDescription("Settings").performClick()
        app.waitForText("Choose notes file")
    }

    @Test
    fun mainPrintsTheGroupsOfTheFakeStore() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped for a buffer and restored in finally, so a main() that throws does
        // not leave later output captured.
        System.setOut(PrintStream(out, true))
        try {
            runBlocking { main() }
        } finally {
            System.setOut(console)
        }
        // Expects the groups in Map toString form, with both General and Development mapped to
        // lists of Note.
        assertTrue(out.toString(), out.toString().contains("General=[Note(") && out.toString().contains("Development=[Note("))
    }
}
