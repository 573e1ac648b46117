/*
 * Describes a serialized note's position, size, color, title and text. The transient editing
 * fields are never encoded and take their UNSET defaults after decoding. A String helper swaps one
 * character.
 */
package org.taltaza.styncynotes.data

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.taltaza.styncynotes.ui.richertext.StickyString

@Serializable
data class Note(
    val x: Int, val y: Int,
    val height: Int, val width: Int,
    @Serializable(with = ColorSerializer::class) val color: Color,
    val title: String, var text: String,
    @Transient var stickyString: StickyString = StickyString(),
    @Transient var textFieldValue: TextFieldValue = UNSET_TEXT_FIELD_VALUE,
    @Transient var group: String = UNSET_GROUP,
    @Transient var idx: Int = UNSET_IDX,
) {

    companion object {
        const val UNSET_GROUP = ""
        const val UNSET_IDX = Int.MIN_VALUE
        val UNSET_TEXT_FIELD_VALUE = TextFieldValue(AnnotatedString(""))
        val TEXT_COLOR = androidx.compose.ui.graphics.Color(64, 64, 64)
    }
}

fun String.replace(
    idx: Int,
    ch: Char
): String {
    // Copies into a char array, so idx must be in 0 until length; "abc".replace(1, 'x') gives
    // "axc".
    val cs = this.toCharArray()
    cs[idx] = ch
    return String(cs)
}
