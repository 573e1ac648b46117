package org.taltaza.styncynotes.ui.richertext

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue

import org.taltaza.styncynotes.data.Note
import org.taltaza.styncynotes.highlight
import org.taltaza.styncynotes.logInfo
import org.taltaza.styncynotes.ui.model.StyncyNotesViewModel
import org.taltaza.styncynotes.ui.simpleVerticalScrollbar
import org.taltaza.styncynotes.withSpanStylesFrom

/**
 * A "richer text pane" widget that shows the given `note`'s text field.
 *
 * The behavior when text input changes is very conservative: an attempt is made to calculate a
 * [RichTextEvent] that indicates what happened. If that event is [RichTextEvent.Nothing], or repeats
 * the previous event, it is only logged and no further processing takes place.
 *
 * If we recognize what happened, we log the info, do our best to accommodate the user's input, and then
 * call the [onValueChange] function.
 *
 * This renders a [MonkeyTextField] that uses the given text and accent colors, and that scrolls to keep
 * the cursor in view as the cursor moves or the viewport changes size.
 */
@Composable
fun RicherTextPane(
    viewModel: StyncyNotesViewModel,
    note: Note,
    textColor: Color,
    accentColor: Color,
    scrollEnabled: Boolean,
    onSelected: () -> Unit,
    onValueChange: (TextFieldValue) -> Unit
) {
    val textFieldValue: TextFieldValue = note.textFieldValue
    val stickyString: StickyString = note.stickyString

    val scrollState = rememberScrollState()
    // Kept in remembered state so the modifier and the effect share one requester across
    // recompositions.
    val bringRequester = remember { mutableStateOf(BringIntoViewRequester()) }
    // Holds the latest layout from onTextLayout. It is null until the first layout, so the scroll
    // effect does nothing before then.
    val lastTextLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keyed on the selection start only, so moving just the selection end does not scroll.
    LaunchedEffect(textFieldValue.selection.start, scrollState.viewportSize) {
        // viewportSize is only a key here, so that the effect also runs when the view changes size.
        lastTextLayout.value?.let { result ->
            val rect = result.getCursorRect(textFieldValue.selection.start)
            val rectHeight = rect.bottom - rect.top
            // Inflating by the cursor height pads one line above and below. For a 40px-tall
            // cursor, the request covers 120px, so the neighbouring lines show too.
            bringRequester.value.bringIntoView(rect.inflate(rectHeight))
        }
    }

    val whatHappenedFilter = remember { mutableStateOf<RichTextEvent>(RichTextEvent.Nothing) }

    val tfColors: TextFieldColors = getTextFieldColors(textColor, accentColor)

    val myModifier = Modifier
        .fillMaxWidth()
        .simpleVerticalScrollbar(scrollState)
        .verticalScroll(scrollState, enabled = scrollEnabled)
        .focusRequester(viewModel.rtFocusRequester)
        .let { mod -> mod.onFocusChanged {
            if (it.isFocused) onSelected()
        }
    }
        .bringIntoViewRequester(bringRequester.value)

    // The new value is compared against the note's current value, not against the previous
    // callback's value.
    val reallyOnValueChange = { newTfv: TextFieldValue ->
        val event = whatHappened(textFieldValue, newTfv)
        when {
            event == RichTextEvent.Nothing -> {
                logInfo(LOG_TAG, "!!! $event !!!")
            }
            // The stored event is updated after every call, including Nothing and filtered ones,
            // so only an event equal to the one just before it is dropped.
            event == whatHappenedFilter.value -> {
                logInfo(LOG_TAG, "Filtering bogus duplicate event: $event")
            }
            else -> {
                logInfo(LOG_TAG, event)
                // Cursor, selection and composition changes rebuild the value with span styles
                // taken from the current value.
                val newNewTfv = when(event) {
                    is RichTextEvent.TypingEvent -> accommodateTyping(newTfv, stickyString, event)
                    is RichTextEvent.CheckboxTap -> toggleCheckBox(newTfv, stickyString, event)
                    is RichTextEvent.CursorMove -> newTfv.withSpanStylesFrom(textFieldValue)
                    is RichTextEvent.SelectionChange -> newTfv.withSpanStylesFrom(textFieldValue)
                    is RichTextEvent.CompositionChange -> newTfv.withSpanStylesFrom(textFieldValue)
                    // Unreachable because the first branch already handles Nothing. It is here
                    // only to keep this when exhaustive.
                    RichTextEvent.Nothing -> error("Should never get here.")
                }
                onValueChange(newNewTfv)
            }
        }
        whatHappenedFilter.value = event
    }

    val onTextLayout = { textLayoutResult: TextLayoutResult -> lastTextLayout.value = textLayoutResult }

    MonkeyTextField(
        value = textFieldValue,
        onValueChange = reallyOnValueChange,
        modifier = myModifier,
        colors = tfColors,
        onTextLayout = onTextLayout
    )
}

private const val LOG_TAG = "RicherTextPane"

/** Infix shorthand for building a [Pair]. */
infix fun <T1, T2> T1.and(other: T2): Pair<T1, T2> = Pair(this, other)

@Composable
fun getTextFieldColors(
    textColor: Color,
    accentColor: Color
): TextFieldColors {
    // Transparent indicators hide the underline. The focused container is highlighted toward white
    // and the disabled one toward black.
    return TextFieldDefaults.colors(
        focusedTextColor = textColor,
        unfocusedTextColor = textColor,
        focusedContainerColor = accentColor.highlight(Color.White),
        unfocusedContainerColor = accentColor,
        disabledContainerColor = accentColor.highlight(Color.Black),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )
}
