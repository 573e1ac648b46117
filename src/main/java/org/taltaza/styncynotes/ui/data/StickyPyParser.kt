/*
 * Parses the tag-based text back into a StickyString. chunk splits the input into ordered plain
 * pieces and tag tokens. fromStickyPy pushes each piece onto a StickyString built with the given
 * initial style, mapping format tags through Format.FORMATS_BY_TAG and checkbox and bullet tags
 * back to the glyph sequences the formatter replaces.
 */
package org.taltaza.styncynotes.ui.data

import androidx.compose.ui.text.SpanStyle
import org.taltaza.styncynotes.ui.richertext.DEFAULT_INITIAL_SPAN_STYLE
import org.taltaza.styncynotes.ui.richertext.Format
import org.taltaza.styncynotes.ui.richertext.StickyString

const val CHECKBOX_UNTICKED_CHAR = '☐'
const val CHECKBOX_UNTICKED = " $CHECKBOX_UNTICKED_CHAR "
const val CHECKBOX_TICKED_CHAR = '☑'
const val CHECKBOX_TICKED = " $CHECKBOX_TICKED_CHAR "
const val BULLET = " • "
const val BULLET_TAG = "#bullet:"
const val CHECKBOX_OFF_TAG = "#check:0"
const val CHECKBOX_ON_TAG  = "#check:1"

/**
 * Matches a format tag of the form tag:NAME:, where NAME has no colons, or check:0, check:1 or
 * bullet:.
 */
private val TAGS_REGEX = Regex("#(tag:[^:]+:|check:[01]|bullet:)")

fun fromStickyPy(stickyPyString: String, initialSpanStyle: SpanStyle = DEFAULT_INITIAL_SPAN_STYLE): StickyString {
    val string = StickyString(initialSpanStyle)
    chunk(stickyPyString).map { piece ->
        when {
            // A format tag not found in FORMATS_BY_TAG is dropped without pushing anything.
            piece.startsWith("#tag:") -> Format.FORMATS_BY_TAG[piece]?.let { string.push(it) }
            piece == BULLET_TAG -> string.push(BULLET)
            piece == CHECKBOX_OFF_TAG -> string.push(CHECKBOX_UNTICKED)
            piece == CHECKBOX_ON_TAG -> string.push(CHECKBOX_TICKED)
            else -> string.push(piece)
        }
    }
    return string
}

// Splits the text into plain pieces and tag tokens, in order
fun chunk(text: String) : List<String> {
    var l = mutableListOf<String>()
    var p = 0
    // For example, "a#bullet:b" yields ["a", "#bullet:", "b"], and empty text yields an empty
    // list.
    for(match in TAGS_REGEX.findAll(text).toList()) {
        if(match.range.first > p) {
            l += text.substring(p, match.range.first)
        }
        l += match.value
        // range.last is inclusive, so plain text resumes one past it.
        p = match.range.last + 1
    }
    if(p < text.length) {
        l += text.substring(p)
    }
    return l
}
