/*
 * Hosts the format chooser as a navigation destination and turns each choice into a view-model
 * edit of the note. Each handler edits first, then pops the chooser and refocuses the rich-text
 * field through the view model's focus requester.
 */
package org.taltaza.styncynotes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltaza.styncynotes.ui.model.StyncyNotesUiState
import org.taltaza.styncynotes.ui.model.StyncyNotesViewModel
import org.taltaza.styncynotes.ui.screens.FormatChooser

internal class FormatChooserEntry(
    private val viewModel: StyncyNotesViewModel,
    private val navController: NavHostController,
    private val uiState: StyncyNotesUiState

) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Read here during composition, because a composition local cannot be read inside the
        // click callbacks below.
        val currentKeyboardController = LocalSoftwareKeyboardController.current
        // Only the format and bullet handlers reopen the soft keyboard, and only when the UI state
        // says it was in use and a controller exists.
        FormatChooser(
            onFormatSelected = { format ->
                viewModel.updateNoteFormat(format)
                navController.navigateUp()
                viewModel.rtFocusRequester.requestFocus()
                if (uiState.softKeyboardInUse && currentKeyboardController != null) {
                    currentKeyboardController.show()
                }
            },
            onToggleCheckboxList = {
                viewModel.toggleChecklist()
                navController.navigateUp()
                viewModel.rtFocusRequester.requestFocus()
            },
            onToggleBulletList = {
                viewModel.toggleBullets()
                navController.navigateUp()
                viewModel.rtFocusRequester.requestFocus()
                if (uiState.softKeyboardInUse && currentKeyboardController != null) {
                    currentKeyboardController.show()
                }
            }
        )
    }
}
