/*
 * Runs the whole app to test the group field: adding a group, renaming one, deleting one, and
 * which buttons are offered for a typed name. Each test picks a fresh copy of NOTES_JSON through
 * AppDriver. That file has General with two notes and an empty Work group. Each test then checks
 * both the screen and the group keys written to the file once the save delay has passed.
 */
package org.taltaza.styncynotes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.taltaza.styncynotes.data.NotesRepository

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppDriver(compose)
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var file: File

    /**
     * Switches group by tapping the field and then the menu entry. 'Today' going away confirms the
     * switch, because that note is only in General.
     */
    private fun startOn(group: String) {
        file = tmp.notesFile()
        app.start().pick(file)
        app.waitForText("Today")
        if (group != "General") {
            groupField("General").performClick()
            compose.onNodeWithText(group).performClick()
            app.waitForNoText("Today")
        }
    }

    /**
     * hasSetTextAction limits the match to the editable field, so a menu entry with the same text
     * is not picked.
     */
    private fun groupField(name: String) = compose.onNode(hasSetTextAction() and hasText(name))

    private fun rename(group: String, to: String) {
        groupField(group).performTextReplacement(to)
        compose.onNodeWithContentDescription("Rename group").performClick()
        app.waitForText("Group")
    }

    /**
     * Parses the saved file and returns its top-level keys in file order. After adding Ideas this
     * reads General, Work, Ideas, so the check also shows that a new group is appended at the end.
     */
    private fun savedGroups(): List<String> =
        (NotesRepository.JSON.parseToJsonElement(app.savedText(file)) as Map<*, *>).keys.map { it.toString() }

    @Test
    fun aTypedNewNameIsAddedAndBecomesCurrent() {
        startOn("General")
        groupField("General").performTextReplacement("Ideas")
        compose.onNodeWithContentDescription("Add group").performClick()
        app.waitForNoText("Today")
        groupField("Ideas").assertExists()
        compose.onNodeWithText("Group").assertExists()
        assertEquals(listOf("General", "Work", "Ideas"), savedGroups())
    }

    @Test
    fun theCurrentGroupIsRenamedToTheTypedName() {
        startOn("Work")
        rename("Work", to = "Jobs")
        groupField("Jobs").assertExists()
        assertEquals(listOf("General", "Jobs"), savedGroups())
    }

    @Test
    fun theNotesOfARenamedGroupCanStillBeEdited() {
        startOn("General")
        rename("General", to = "Home")
        compose.onNode(hasSetTextAction() and hasText("Today")).performTextInput("Later ")
        app.waitForText("Later Today")
        assertEquals(listOf("Home", "Work"), savedGroups())
        assertTrue(file.readText().contains("Later Today"))
    }

    /**
     * Work holds no notes, so its delete button is offered. After the delete, 'Today' appearing
     * shows that General has become current.
     */
    @Test
    fun anEmptyCurrentGroupIsDeletedAndItsNeighbourBecomesCurrent() {
        startOn("Work")
        compose.onNodeWithContentDescription("Delete group").performClick()
        app.waitForText("Today")
        groupField("General").assertExists()
        assertEquals(listOf("General"), savedGroups())
    }

    @Test
    fun onlyWhatTheRepositoryAcceptsIsOffered() {
        startOn("General")
        // A group with notes can't be deleted.
        compose.onNodeWithContentDescription("Delete group").assertDoesNotExist()
        // A name in use can be neither added nor taken by a rename, and neither can a blank one.
        for (name in listOf("Work", "  ")) {
            // Each pass types a taken or blank name and checks that the label reads 'New group
            // name' and that neither Add nor Rename is offered. It then restores 'General' so the
            // next pass can find the field by that name.
            groupField("General").performTextReplacement(name)
            compose.onNodeWithText("New group name").assertExists()
            compose.onNodeWithContentDescription("Add group").assertDoesNotExist()
            compose.onNodeWithContentDescription("Rename group").assertDoesNotExist()
            compose.onNode(hasSetTextAction() and hasText(name)).performTextReplacement("General")
        }
    }
}
