/*
 * Shows a message with Cancel and OK buttons on a card and only calls back. Whoever places the
 * card also decides when to remove it.
 */
package org.taltaza.styncynotes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Asks to confirm [message]: Cancel calls onDismiss and OK calls onConfirm.
 */
@Composable
fun ConfirmationDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    Card {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(message)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The row is end-aligned with Cancel first, so OK is rightmost. NotesTest presses
                // these buttons by their labels.
                TextButton(onClick = onDismiss) { Text("Cancel") }
                TextButton(onClick = onConfirm) { Text("OK") }
            }
        }
    }
}
