/*
 * Shows the view model's notes as cards in a two-column staggered grid, and passes each card's
 * colour, delete and select actions to the caller with that card's note.
 */
package org.taltaza.styncynotes.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.taltaza.styncynotes.data.Note
import org.taltaza.styncynotes.ui.model.StyncyNotesViewModel

@Composable
fun NotesScreen(
    viewModel: StyncyNotesViewModel,
    onNoteSelected: (Note) -> Unit,
    onColorChangeRequested: (Note) -> Unit,
    onDeleteRequested: (Note) -> Unit
) {
    // Collecting the state as Compose state makes the grid recompose whenever the view model
    // publishes a new note list.
    val state by viewModel.uiState.collectAsState()

    // Cards of different heights are packed into two fixed columns.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2)
    ) {
        // No item keys are given, so cells are tracked by their position in state.notes.
        items(
            items = state.notes
        ) { note ->
            // Each card callback ignores its argument and reports the note of this grid cell.
            NoteCard(
                viewModel = viewModel,
                note = note,
                false,
                false,
                onColorChangeRequested = { onColorChangeRequested(note) },
                onDeleteRequested = { onDeleteRequested(note) },
                onNoteSelected = { onNoteSelected(note) },
                maxHeight = 500
            )
        }
    }
}
