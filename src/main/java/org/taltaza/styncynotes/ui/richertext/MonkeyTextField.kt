/*
 * Wraps BasicTextField in material3's filled-field decoration, so a caller gets the filled look
 * and can also receive each TextLayoutResult through onTextLayout. The text field and its
 * decoration share one interaction source, so the focus and press state that the field records
 * drive the decoration's indicator and label.
 */
package org.taltaza.styncynotes.ui.richertext

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A filled text field on a [TextFieldValue] that also reports its text layout, which material3's
 * TextField does not hand out.
 */
@Composable
fun MonkeyTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    colors: TextFieldColors = TextFieldDefaults.colors(),
    onTextLayout: (TextLayoutResult) -> Unit = {}
) {
    // remember keeps one source across recompositions, so the decoration keeps reading the same
    // focus state that the text field updates.
    val interactionSource = remember { MutableInteractionSource() }
    // BasicTextField takes no TextFieldColors, so the text always uses the focused text colour and
    // the cursor a solid cursorColor brush. The decoration is told the field is enabled,
    // multi-line and untransformed, which matches what BasicTextField is given.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = LocalTextStyle.current.copy(color = colors.focusedTextColor),
        onTextLayout = onTextLayout,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colors.cursorColor),
        decorationBox = { innerTextField ->
            TextFieldDefaults.DecorationBox(
                value = value.text,
                innerTextField = innerTextField,
                enabled = true,
                singleLine = false,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                colors = colors
            )
        }
    )
}
