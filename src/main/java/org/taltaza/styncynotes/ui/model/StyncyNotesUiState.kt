/*
 * Holds an immutable snapshot of the notes screen: the groups and their notes, the selected group
 * and note, the group name being edited, the pending confirmation and an error message.
 */
package org.taltaza.styncynotes.ui.model

import org.taltaza.styncynotes.at
import org.taltaza.styncynotes.copy as copyNotes
import org.taltaza.styncynotes.data.Note

data class StyncyNotesUiState(
    val groups: Map<GroupName, List<Note>> = emptyMap(),
    val group: GroupName = UNSET,
    val pendingGroupName: GroupName = UNSET,
    val notes: List<Note> = listOf(),
    val note: Note? = null,
    val confirmationMsg: String = "",
    val confirmationAction: () -> Unit = {},
    val errorNotificationMessage: String = "",
    val softKeyboardInUse: Boolean = false
) {
    // Besides selecting the note, this replaces its entry in notes at its idx. A null note only
    // clears the selection and leaves notes as it is.
    fun copy(note: Note?) = note?.let {
        copy(
            notes = notes.copyNotes(it.at(it.idx)),
            note = it
        )
    } ?: copy(notes = notes, note = null)
}
