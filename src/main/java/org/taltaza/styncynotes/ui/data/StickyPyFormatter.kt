/*
 * Converts a StickyString into the tag-based text form. It walks the string's flag ranges in order
 * and writes the unflagged gaps as plain text. Where a format's state differs from the previous
 * range, it writes that format's tag, and it writes the tag once more at the end for any format
 * still active. translateNonTags rewrites the checkbox and bullet glyph sequences in every text
 * piece into their tags.
 */
package org.taltaza.styncynotes.ui.data

import org.taltaza.styncynotes.ui.richertext.Format
import org.taltaza.styncynotes.ui.richertext.StickyString

fun toStickyPy(stickyString: StickyString): String {
    try {
        val sb = StringBuilder()
        val text = stickyString.getText()
        var prev = 0
        var p = Format.EMPTY_FLAGS
        for(flag in stickyString.flags) {
            val c = flag.item
            try {
                if(flag.start > prev) {
                    sb.append(translateNonTags(text.substring(prev, flag.start)))
                }
                // Emit a tag for every format whose state changes between the previous and this range
                for(i in Format.FORMATS.indices) {
                    // The same tag both opens and closes a format. If the previous range had a
                    // format on and this one has it off, its tag is written once, closing it.
                    if(p[i] != c[i]) {
                        sb.append(Format.FORMATS[i].tag)
                    }
                }
                sb.append(translateNonTags(text.substring(flag.start, flag.end)))
                p = c
                prev = flag.end
            } catch(e: ConversionException) {
                // Rewraps the failure with the range's start offset and its translated text so the
                // failing spot can be found.
                throw ConversionException("Error @ ${flag.start} for text ${translateNonTags(text.substring(flag.start, flag.end))}", e)
            }
        }
        // Close any formats still active at the end
        for(i in Format.FORMATS.indices) {
            // A format counts as active when its flag character is anything other than '_'.
            if(p[i] != '_') {
                sb.append(Format.FORMATS[i].tag)
            }
        }
        // Text after the last flagged range carries no formatting either.
        if(text.length > prev) {
            sb.append(translateNonTags(text.substring(prev)))
        }
        return sb.toString()
    } catch(e: Exception) {
        // Any other exception is rethrown unchanged.
        throw e
    }

}

private fun translateNonTags(string: String) : String {
    return string.replace(CHECKBOX_UNTICKED, CHECKBOX_OFF_TAG).replace(CHECKBOX_TICKED, CHECKBOX_ON_TAG).replace(BULLET, BULLET_TAG)
}
