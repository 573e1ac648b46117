/*
 * Supplies the default first span style used by StickyString, and a TextFieldValue copy that takes
 * its styled text from a StickyString.
 */
@file:JvmName("StickyStringKt")

package org.taltaza.styncynotes.ui.richertext

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.taltaza.styncynotes.DEFAULT_FONT_SIZE

val DEFAULT_INITIAL_SPAN_STYLE = SpanStyle(fontSize = DEFAULT_FONT_SIZE)

/**
 * The current selection is kept unless another is passed.
 */
fun TextFieldValue.copy(stickyString: StickyString, selection: TextRange = this.selection) =
    copy(annotatedString = stickyString.annotatedString, selection = selection)
