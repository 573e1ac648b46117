/*
 * Renders a vertical column of buttons: one for each entry in Format.FORMATS, then a checkbox-list
 * button and a bullet-list button. Each click is only forwarded to the matching caller callback,
 * and this composable keeps no state of its own.
 */
package org.taltaza.styncynotes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.taltaza.styncynotes.ui.data.fromStickyPy
import org.taltaza.styncynotes.ui.richertext.Format

@Composable
fun FormatChooser(
    onFormatSelected: (Format) -> Unit,
    onToggleCheckboxList: () -> Unit,
    onToggleBulletList: () -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Buttons appear in the iteration order of Format.FORMATS, and the chosen Format object
        // itself is passed back.
        for (format in Format.FORMATS) {
            Button(
                content = {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start)
                    {
                        // The tag is placed before the name so that fromStickyPy handles the label
                        // as tagged text, and its annotatedString is shown.
                        val annotated = fromStickyPy(
                            format.tag + format.name
                        )
                        Text(annotated.annotatedString)
                    }
                },
                onClick = { onFormatSelected(format) }
            )
        }
        // The two list buttons carry no Format, so the caller alone decides what each toggle
        // changes.
        Button(
            content = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start)
                {
                    Text("☐")
                }
            },
            onClick = { onToggleCheckboxList() }
        )
        Button(
            content = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start)
                {
                    Text("•")
                }
            },
            onClick = { onToggleBulletList() }
        )
    }
}
