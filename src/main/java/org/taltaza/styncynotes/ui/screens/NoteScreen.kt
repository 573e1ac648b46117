/*
 * Shows the currently selected note as a full-screen card, built from a card layout that grid
 * views can reuse. NoteScreen reads the view model's state and draws nothing when no note is
 * selected. Otherwise it passes the note to NoteCard with the format button shown and the body
 * scrollable. NoteCard draws a header row of color, optional format, title and delete controls
 * over the rich-text body. Button taps and body taps go to caller callbacks with the note, while
 * title and body edits go straight to the view model.
 */
package org.taltaza.styncynotes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Colorize
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.taltaza.styncynotes.data.Note
import org.taltaza.styncynotes.ui.model.StyncyNotesViewModel
import org.taltaza.styncynotes.ui.richertext.RicherTextPane
import org.taltaza.styncynotes.ui.richertext.getTextFieldColors

/**
 * Recomposes whenever the view model publishes a new ui state, because the state is read through
 * collectAsState.
 */
@Composable
fun NoteScreen(
    viewModel: StyncyNotesViewModel,
    onColorChangeRequested: (Note) -> Unit,
    onFormatChangeRequested: (Note) -> Unit,
    onDeleteRequested: (Note) -> Unit
) {
    //setup display information
    val uiData = viewModel.uiState.collectAsState().value
    // Shows nothing until a note is selected, e.g. while a new note is still being added.
    val currentNote = uiData.note ?: return

    Column {
        // The two positional true values fill showFormat and scrollable. onNoteSelected and
        // maxHeight keep their defaults, so a tap on the body does nothing extra here and the
        // height is not capped.
        NoteCard(viewModel, currentNote, true, true, onColorChangeRequested, onFormatChangeRequested, onDeleteRequested)
    }
}


//Note UI
@Composable
fun NoteCard(
    viewModel: StyncyNotesViewModel,
    note: Note,
    showFormat: Boolean = false,        //whether to show the format button
    scrollable: Boolean,                //whether the note body is scrollable or not
    onColorChangeRequested: (Note) -> Unit = {},
    onFormatChangeRequested: (Note) -> Unit = {},
    onDeleteRequested: (Note) -> Unit = {},
    onNoteSelected: (Note) -> Unit = {},
    maxHeight: Int = Int.MAX_VALUE,
) {
    // The card container takes the note's body color, and each header control paints its own
    // background in the header color, so the header stands out from the body.
    val cardColors = CardDefaults.cardColors(
        containerColor = note.color.body,
        contentColor = Note.TEXT_COLOR)

    // Inside the card, heightIn(max = maxHeight.dp) caps the content. The default Int.MAX_VALUE
    // leaves it unbounded in practice, while a caller passing 200 gets at most 200 dp with the
    // body taking what remains.
    ElevatedCard(modifier = Modifier.padding(4.dp), shape = RoundedCornerShape(10.dp), colors = cardColors) {
        //Set maximum height using "heightIn" modifier
        Column(modifier = Modifier.heightIn(max = maxHeight.dp)) {
            // IntrinsicSize.Max makes the row as tall as its tallest child, normally the title
            // field. That gives the fillMaxHeight side columns a definite height to fill.
            Row(
                modifier = Modifier.height(IntrinsicSize.Max),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each button here has weight(1f), so the buttons split the column height evenly.
                // With showFormat on, the color and format buttons each get half. With it off, the
                // color button takes the whole height.
                Column(modifier = Modifier.fillMaxHeight()) {
                    IconButton(
                        {onColorChangeRequested(note)},
                        modifier = Modifier
                            .background(note.color.header)
                            .size(28.dp)
                            .weight(1f)
                    ) {
                        Icon(Icons.Outlined.Colorize, "change color", tint = Note.TEXT_COLOR)
                    }
                    // The showFormat default is false, so the format button appears only when a
                    // caller asks for it, as NoteScreen does.
                    if(showFormat) {
                        IconButton(
                            { onFormatChangeRequested(note) },
                            modifier = Modifier
                                .background(note.color.header)
                                .size(28.dp)
                                .weight(1f)
                        ) {
                            Icon(Icons.Outlined.AutoFixHigh, "format options", tint = Note.TEXT_COLOR)
                        }
                    }
                }
                // This field is controlled: it shows note.title and sends edits to the view model,
                // so typed text appears only after the view model publishes an updated note. An
                // edit on a grid card selects that card's note first.
                TextField(
                    value = note.title,
                    onValueChange = {
                        viewModel.setCurrentNote(note)
                        viewModel.updateNoteTitle(it)
                    },
                    modifier = Modifier
                        .background(note.color.header)
                        .fillMaxSize()
                        .weight(1f)
                        .align(Alignment.CenterVertically),
                    textStyle = MaterialTheme.typography.titleMedium,
                    colors = getTextFieldColors(
                        Note.TEXT_COLOR,
                        note.color.header
                    )
                )
                // The delete button sits in its own full-height column so it stretches to the row
                // height the same way the left buttons do.
                Column(modifier = Modifier.fillMaxHeight()) {
                    IconButton(
                        { onDeleteRequested(note) },
                        modifier = Modifier
                            .background(note.color.header)
                            .size(28.dp)
                            .weight(1f)
                    ) {
                        Icon(Icons.Outlined.Delete, "delete note", tint = Note.TEXT_COLOR)
                    }
                }
            }

            //Note Body
            RicherTextPane(viewModel, note, Note.TEXT_COLOR, note.color.body,
                scrollable, { onNoteSelected(note) }, { tfv -> viewModel.updateNoteTfv(tfv) })
        }//Column
    }//card
}
