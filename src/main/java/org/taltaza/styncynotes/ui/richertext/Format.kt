package org.taltaza.styncynotes.ui.richertext

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.taltaza.styncynotes.data.replace
import org.taltaza.styncynotes.scaleBy
import org.taltaza.styncynotes.with
import org.taltaza.styncynotes.without

/**
 * Format let's us customize the flag that indicates whether a certain style is active.
 * You can create your own Format, which maps a flag to the SpanStyle, or use the default ones.
 *
 * Each format owns one position (flagIdx) in the flags string.
 */
interface Format {
    val name: String
    val tag: String
    val flag: Char
    val flagIdx: Int

    /**
     * What is the state of the flag?
     */
    fun state(flags: String): State
    /**
     * Move the flag to its "on" state.
     */
    fun enable(spanStyle: SpanStyle, flags: String): Pair<SpanStyle, String>
    /**
     * Move the flag back to its "unset" state.
     */
    fun disable(spanStyle: SpanStyle, flags: String): Pair<SpanStyle, String>
    /**
     * Move the flag to the opposite of its current state.
     */
    fun toggle(spanStyle: SpanStyle, flags: String): Pair<SpanStyle, String>


    /**
     * The state of a single format's position in the flags string.
     */
    enum class State {
        /**
         * The position holds the OFF character; used for resetting a flag.
         */
        OFF,
        /**
         * The position holds the format's flag character.
         */
        ON,
        /**
         * The position holds the UNSET character; disabling a flag returns it here.
         */
        UNSET
    }

    companion object {
        const val UNSET = '_'
        const val OFF = ' '
        /**
         * Holds one UNSET per registered format, ten in all. Its length must equal FORMATS.size,
         * because state() reads flags[flagIdx].
         */
        const val EMPTY_FLAGS = "__________"

        // Must be initialised before the formats below, which register themselves here.
        private val _FORMATS = mutableListOf<Format>()

        /**
         * Declaration order fixes each flagIdx: BOLD is 0 and HEADER is 9. Reordering changes
         * which format each position of a stored flags string belongs to.
         */
        val BOLD = object : OverwritingFormat(
            "Bold",
            "#tag:bold:",
            flag = 'B'
        ) {
            override fun styleOn(spanStyle: SpanStyle) = spanStyle.copy(fontWeight = FontWeight.Bold)
            override fun styleOff(spanStyle: SpanStyle) = spanStyle.copy(fontWeight = FontWeight.Normal)
        }

        val ITALIC = object: OverwritingFormat(
            "Italic",
            "#tag:italic:",
            flag = 'I') {
            override fun styleOn(spanStyle: SpanStyle) = spanStyle.copy(fontStyle= FontStyle.Italic)
            override fun styleOff(spanStyle: SpanStyle) = spanStyle.copy(fontStyle= FontStyle.Normal)
        }

        val MONOSPACE = object: OverwritingFormat(
            "Monospace",
            "#tag:monospace:",
            flag= 'M') {
            override fun styleOn(spanStyle: SpanStyle) = spanStyle.copy(fontFamily = FontFamily.Monospace)
            override fun styleOff(spanStyle: SpanStyle) = spanStyle.copy(fontFamily = FontFamily.Default)
        }

        val STRIKETHROUGH = object: OverwritingFormat(
            "Strikethrough",
            "#tag:strikethrough:",
            flag= 'S') {
            // Adds LineThrough to any existing decoration so that an underline survives. styleOff
            // leaves a null decoration null.
            override fun styleOn(spanStyle: SpanStyle) = spanStyle.copy(textDecoration = spanStyle.textDecoration?.let { it.with(TextDecoration.LineThrough) } ?: TextDecoration.LineThrough)
            override fun styleOff(spanStyle: SpanStyle) = spanStyle.copy(textDecoration = spanStyle.textDecoration?.let { it.without(TextDecoration.LineThrough) })
        }

        val UNDERLINE = object: OverwritingFormat(
            "Underline",
            "#tag:underline:",
            flag= 'U') {
            override fun styleOn(spanStyle: SpanStyle) = spanStyle.copy(textDecoration = spanStyle.textDecoration?.let { it.with(TextDecoration.Underline) } ?: TextDecoration.Underline)
            override fun styleOff(spanStyle: SpanStyle) = spanStyle.copy(textDecoration = spanStyle.textDecoration?.let { it.without(TextDecoration.Underline) })
        }

        val HIGHLIGHT = object: OverwritingFormat(
            "Highlight",
            "#tag:highlight:",
            flag= 'H') {
            override fun styleOn(spanStyle: SpanStyle) = spanStyle.copy(background = Color.Yellow)
            override fun styleOff(spanStyle: SpanStyle) = spanStyle.copy(background = Color.Transparent)
        }

        // For "small" we'll scale based on what it was on
        val SMALL = ScalingFormat(
            "Small text",
            "#tag:small:",
            flag='S',
            scalar= 0.85
        )

        /**
         * Flag characters repeat: S, L and H are each used twice. state() reads only the position,
         * so the character never tells formats apart.
         */
        val LARGE = ScalingFormat(
            "Large text",
            "#tag:large:",
            flag= 'L',
            scalar= 1.3
        )

        val LARGER = ScalingFormat(
            "Larger text",
            "#tag:larger:",
            flag= 'L',
            scalar= 1.5
        )

        val HEADER = ScalingFormat(
            "Header",
            "#tag:header:",
            flag= 'H',
            scalar= 1.6
        )

        val FORMATS: List<Format>
            get() = _FORMATS

        /**
         * Built once, when the companion initialises. It must stay after every format declaration,
         * or the later formats are left out of the map.
         */
        val FORMATS_BY_TAG: Map<String, Format> = FORMATS.associateBy { it.tag }
    }

    abstract class Base(
        override val name: String,
        override val tag: String,
        override val flag: Char
    )
        : Format {
        /**
         * Evaluated before the init block adds this format, so it equals the number of formats
         * registered earlier. Moving the init block above it would shift every index by one.
         */
        override val flagIdx: Int = _FORMATS.count()
        // Writes this format's flag, or the UNSET character, at flagIdx.
        internal fun String.enable() = this.replace(flagIdx, flag)
        internal fun String.disable() = this.replace(flagIdx, UNSET)

        init {
            _FORMATS.add(this)
        }

        override fun state(flags: String): State {
            // Any character other than OFF or UNSET counts as ON, whichever format's flag it is.
            return when (flags[flagIdx]) {
                OFF -> State.OFF
                UNSET -> State.UNSET
                else -> State.ON
            }
        }

        override fun toggle(spanStyle: SpanStyle, flags: String) = when (state(flags)) {
            State.UNSET -> enable(spanStyle, flags)
            State.ON -> disable(spanStyle, flags)
            State.OFF -> throw IllegalArgumentException("OFF is for resetting a flag.  Shouldn't try to toggle it.")

        }
    }

    abstract class OverwritingFormat(
        override val name: String,
        override val tag: String,
        override val flag: Char
    )
        : Base(name, tag, flag) {
        abstract fun styleOn(spanStyle: SpanStyle): SpanStyle
        abstract fun styleOff(spanStyle: SpanStyle): SpanStyle

        /**
         * These write the flag whatever the current state, including OFF. styleOn and styleOff set
         * absolute values, so repeating them changes nothing.
         */
        override fun enable(spanStyle: SpanStyle, flags: String) =
            styleOn(spanStyle) to flags.enable()

        override fun disable(spanStyle: SpanStyle, flags: String) =
            styleOff(spanStyle) to flags.disable()
    }

    class ScalingFormat(
        override val name: String,
        override val tag: String,
        override val flag: Char,
        private val scalar: Double
    )
        : Base(name, tag, flag) {
        /**
         * Disabling multiplies by 1/scalar, so 20sp × 1.3 = 26sp and then 26sp × (1/1.3) = 20sp,
         * within floating-point rounding.
         */
        private val inverse = 1/scalar

        override fun enable(spanStyle: SpanStyle, flags: String): Pair<SpanStyle, String> {
            return when (state(flags)) {
                // A format that is already ON returns its input unchanged. Scaling again would
                // compound, for example 1.3 × 1.3 = 1.69.
                State.ON -> spanStyle to flags
                State.UNSET -> spanStyle.copy(fontSize = spanStyle.fontSize.scaleBy(scalar)) to flags.enable()
                State.OFF -> throw IllegalArgumentException("Enable is off.  Shouldn't try enable an off flag.")
            }
        }

        override fun disable(spanStyle: SpanStyle, flags: String): Pair<SpanStyle, String> {
            return when (state(flags)) {
                State.ON -> spanStyle.copy(fontSize = spanStyle.fontSize.scaleBy(inverse)) to flags.disable()
                State.UNSET -> spanStyle to flags
                State.OFF -> throw IllegalArgumentException("Enable is off.  Shouldn't try disable an off flag.")
            }
        }
    }
}
