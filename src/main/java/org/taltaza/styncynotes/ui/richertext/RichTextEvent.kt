/*
 * Models the closed set of editor events, so a when over RichTextEvent must handle every case.
 */
package org.taltaza.styncynotes.ui.richertext

import androidx.compose.ui.text.TextRange

sealed interface RichTextEvent {
    data class AddText(val text: String, val pos: Int) : TypingEvent
    data class DelText(val start: Int, val end: Int) : TypingEvent

    data class TextSwap(val before: String, val after: String, val pos: Int) : TypingEvent

    data class CursorMove(val from: Int, val to: Int) : RichTextEvent

    data class SelectionChange(val before: TextRange, val after: TextRange) : RichTextEvent

    data class CompositionChange(val before: TextRange?, val after: TextRange?) : RichTextEvent

    data class CheckboxTap(val state: CheckboxState, val pos: Int) : RichTextEvent

    data object Nothing : RichTextEvent

    /**
     * Insert, delete and swap edits share this subtype, letting callers treat text changes apart
     * from cursor, selection, composition and checkbox events.
     */
    sealed interface TypingEvent : RichTextEvent
}
