/*
 * Turns raw text-field changes into rich-text edits and applies them to a StickyString.
 * whatHappened compares two TextFieldValues and classifies the change as a tap on a checkbox
 * glyph, a cursor, selection or composition change, or an insertion, deletion or swap located by
 * findDeltaBlockBounds. accommodateTyping replays typing events on the StickyString and carries a
 * bullet or checkbox prefix onto a new line, while toggleCheckBox and the list toggles edit it
 * directly. Positions taken from tfv or the event are applied to sticky, so both must hold the
 * same text.
 */
package org.taltaza.styncynotes.ui.richertext

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.substring
import kotlin.math.max
import kotlin.math.min
import org.taltaza.styncynotes.logError

/**
 * Writes the toggled state's text at event.pos, which getRte sets to the space before the glyph.
 */
fun toggleCheckBox(tfv: TextFieldValue, sticky: StickyString, event: RichTextEvent.CheckboxTap): TextFieldValue {
    sticky.replaceText(event.pos, event.state.toggle().text)
    return tfv.copy(sticky)
}

fun toggleCheckList(tfv: TextFieldValue, sticky: StickyString): TextFieldValue {
    // Either checkbox counts as on and is removed; a bullet line has its bullet swapped for an
    // unticked box.
    return toggleList(tfv, sticky, { s -> s.startsWith(" ☑ ") || s.startsWith(" ☐ ") }, { s -> s.prefixLen(" • ", " ☑ ", " ☐ ")}, " ☐ ")
}

fun toggleBulletList(tfv: TextFieldValue, sticky: StickyString): TextFieldValue {
    // A checkbox line, ticked or not, has its box swapped for a bullet.
    return toggleList(tfv, sticky, { s -> s.startsWith(" • ") }, { s -> s.prefixLen(" • ", " ☑ ", " ☐ ")}, " • ")
}

/**
 * isOn tells whether the line already carries this list's token, and removeLen measures any of the
 * three prefixes, giving three cases: remove, replace or insert.
 */
private fun toggleList(tfv: TextFieldValue,
                       sticky: StickyString,
                       isOn:(s: String)->Boolean,
                       removeLen:(s: String) -> Int,
                       token: String): TextFieldValue {
    var start = tfv.selection.start
    // Stops at index 0 or just after the previous newline, the start of the line holding
    // selection.start.
    while (start > 0 && tfv.text[start - 1] != '\n')
        start--

    val s = tfv.text.substring(start)

    val takenOff = isOn(s)
    val lenTakenOff = removeLen(s)

    var offset = 0
    if (lenTakenOff > 0) {
        if (!takenOff) {
            // replace the existing prefix with the token
            sticky.deleteText(start, start + lenTakenOff)
            sticky.insertText(token, start)
            offset = - lenTakenOff + token.length
        }
        else {
            sticky.deleteText(start, start + lenTakenOff)
            offset = - lenTakenOff
        }
    }
    else {
        // insert without problems
        sticky.insertText(token, start)
        // put cursor after
        offset = token.length
    }
    // Only the line holding selection.start changes, so both ends shift by the same offset. For
    // example, a cursor at 10 on a line starting at 4 gets " • " and moves to 13. A replacement
    // leaves it unmoved, as all prefixes are three characters. A removed prefix takes no cursor
    // back past the line's start.
    return tfv.copy(sticky,
        TextRange(max(start, tfv.selection.start + offset),
            max(start, tfv.selection.end + offset)))
}

/**
 * Returns the length of the first word the string starts with, or 0 when none matches.
 */
private fun String.prefixLen(vararg words:String): Int {
    for (w in words) {
        if (this.startsWith(w)) return w.length
    }
    return 0
}

/**
 * Only an AddText that gained a list prefix moves the selection; the other branches keep tfv's
 * selection.
 */
fun accommodateTyping(tfv: TextFieldValue, sticky: StickyString, event: RichTextEvent.TypingEvent): TextFieldValue {
    return when (event) {
        is RichTextEvent.AddText -> {
            val appended = addListPrefixIfRequired(sticky, event)
            // Example: Enter typed after " • milk" arrives as "\n" and becomes "\n • ", so delta
            // is 3 and the cursor moves past the new bullet.
            val delta = appended.length - event.text.length
            if (delta > 0)
                tfv.copy(annotatedString = sticky.insertText(
                    appended,
                    event.pos
                ).annotatedString,
                    selection = TextRange(
                        tfv.selection.start + delta,
                        tfv.selection.end + delta
                    ))
            else
            tfv.copy(annotatedString = sticky.insertText(
                appended,
                event.pos
            ).annotatedString)
        }
        is RichTextEvent.DelText -> {
            tfv.copy(annotatedString = sticky.deleteText(
                event.start,
                event.end
            ).annotatedString)
        }
        is RichTextEvent.TextSwap -> {
            // Deletes the old text first so that the new text is inserted where the old text
            // began.
            tfv.copy(sticky.deleteText(event.pos, event.pos + event.before.length))
            tfv.copy(annotatedString = sticky.insertText(
                event.after,
                event.pos
            ).annotatedString)
        }
    }
}

/**
 * Only the first newline gets a prefix, and a ticked box continues as an unticked one.
 */
private fun addListPrefixIfRequired(sticky: StickyString, event: RichTextEvent.AddText): String = if (event.text.contains('\n')) {
    val prev = sticky.getPreviousLine(event.pos)
    if (prev.startsWith(" ☑ ") || prev.startsWith(" ☐ ")) event.text.appendAfterFirst('\n', " ☐ ")
    else if (prev.startsWith(" • ")) event.text.appendAfterFirst('\n', " • ")
    else event.text
}
else event.text

private fun String.appendAfterFirst(c: Char, text: String): String {
    // indexOf gives -1 when c is absent, which would make i 0 and prepend text; the only caller
    // passes text containing a newline.
    val i = indexOf(c) + 1
    return substring(0, i).plus(text).plus(substring(i))
}


fun whatHappened(before: TextFieldValue, after: TextFieldValue): RichTextEvent {
    val x = before.annotatedString.text
    val y = after.annotatedString.text
    // With the text unchanged, a collapsed cursor beside a box glyph counts as a tap before any
    // cursor move is considered.
    if (x.length == y.length && x == y) {
        // string unchanged, either composition, checkbox tapped, or CursorMove
        val tap = after.tapState()
        if (tap is RichTextEvent.CheckboxTap) return tap
        else return if (before.selection == after.selection) {
            if (before.composition == after.composition) RichTextEvent.Nothing
            else RichTextEvent.CompositionChange(before.composition, after.composition)
        }
        else {
            // Both collapsed counts as a cursor move; otherwise at least one side has a selection.
            if (before.selection.start == before.selection.end && after.selection.start == after.selection.end)
                RichTextEvent.CursorMove(before.selection.start, after.selection.start)
            else RichTextEvent.SelectionChange(before.selection, after.selection)
        }
    }
    else try {
        // operate diffing algorithm, return AddText, DelText or TextSwap
        val (bef, aft) = findDeltaBlockBounds(before, after)
        // An empty range in before means pure insertion at aft.start; an empty range in after
        // means pure deletion.
        return if (bef.length == 0) {
            RichTextEvent.AddText(y.substring(aft.start, aft.end), aft.start)
        } else if (aft.length == 0) {
            RichTextEvent.DelText(bef.start, bef.end)
        } else {
            val removed = x.substring(bef)
            val added = y.substring(aft)
            RichTextEvent.TextSwap(removed, added, bef.start)
        }
    }
    catch (e: Exception) {
        logError("whatHappened", e)
        return RichTextEvent.Nothing
    }
}

/**
 * Checks the character at the cursor, then the one before it, so a glyph on either side counts.
 */
fun TextFieldValue.tapState(): RichTextEvent = if (selection.start == selection.end) {
        getRte(this, selection.start) ?: getRte(this, selection.start - 1) ?: RichTextEvent.Nothing
    } else
        RichTextEvent.Nothing

private fun getRte(value: TextFieldValue, i: Int): RichTextEvent? {
    if (i < 0 || i >= value.text.length) return null
    else if (value.text[i] == '☑') return RichTextEvent.CheckboxTap(CheckboxState.TICKED, i - 1)
    else if (value.text[i] == '☐') return RichTextEvent.CheckboxTap(CheckboxState.UNTICKED, i - 1)
    else return null
}

/* Works backward from the cursor if the cursor positions differ, otherwise forward from the cursor,
 until a run of 10 matching characters is found
*/
fun findDeltaBlockBounds(x: TextFieldValue, y: TextFieldValue): Pair<TextRange, TextRange> {
    var seqLen = 0
    if (x.selection.end != y.selection.end) {
        // Scans backward from the smaller cursor, comparing the same index in both texts; this
        // assumes the edit ends at each cursor.
        var unmatched = min(x.selection.end, y.selection.end)
        while (--unmatched >= 0) {
            if (x.text[unmatched] == y.text[unmatched]) {
                seqLen++
                if (seqLen == Constants.FIND_DELTA_BLOCK_BOUNDS_MAX_MATCH) {
                    unmatched--
                    break
                }
            } else seqLen = 0
        }
        // Index just past the last mismatch. Example: "ab" with cursor 2 against "abc" with cursor
        // 3 gives 2 whatever the limit, so the ranges are (2,2) and (2,3), an AddText of "c".
        val match = max(unmatched + seqLen + 1, 0)
        return Pair(TextRange(match, x.selection.end), TextRange(match, y.selection.end))
    } else {
        // With equal cursors, y is aligned to x from the end by diff, and the scan starts one past
        // the cursor.
        val diff = y.text.length - x.text.length
        var matched = x.selection.end
        val len = x.text.length
        while (++matched < len) {
            if (x.text[matched] == y.text[matched + diff]) {
                seqLen++
                if (seqLen == Constants.FIND_DELTA_BLOCK_BOUNDS_MAX_MATCH) {
                    matched++
                    break
                }
            } else seqLen = 0
        }
        // Start of the trailing matched run. Example: "abcd" against "acd", cursor 1, diff -1,
        // gives 2, so the ranges are (1,2) and (1,1), a DelText of "b".
        val match = matched - seqLen

        return Pair(TextRange(x.selection.end, match), TextRange(y.selection.end, match + diff))
    }
}
