/*
 * Renders the confirmation dialog as a navigation destination, driven by the message and pending
 * action held in the shared UI state.
 */
package org.taltaza.styncynotes.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.taltaza.styncynotes.ui.model.StyncyNotesUiState
import org.taltaza.styncynotes.ui.model.StyncyNotesViewModel
import org.taltaza.styncynotes.ui.screens.ConfirmationDialog

internal class ConfirmationDialogEntry(
    private val uiState: StyncyNotesUiState,
    private val navController: NavHostController,
    private val viewModel: StyncyNotesViewModel
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Confirming runs the stored action, while dismissing has the view model clear it; both
        // paths then navigate up to close the dialog.
        ConfirmationDialog(
            message = uiState.confirmationMsg,
            onConfirm = {
                uiState.confirmationAction()
                navController.navigateUp()
            },
            onDismiss = {
                viewModel.clearConfirmableAction()
                navController.navigateUp()
            }
        )
    }
}
