package org.taltaza.styncynotes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Fallback size that scaleBy uses when the size is Unspecified.
 */
val DEFAULT_FONT_SIZE = 14.sp

/**
 * Rebuilds from text and the two style lists only; other annotations are not passed on.
 */
fun AnnotatedString.copy(
    text: String = this.text,
    spanStyles: List<AnnotatedString.Range<SpanStyle>> = this.spanStyles,
    paragraphStyles: List<AnnotatedString.Range<ParagraphStyle>> = this.paragraphStyles
): AnnotatedString {
    return AnnotatedString(text, spanStyles, paragraphStyles)
}

/**
 * Copies the AnnotatedString underlying this TextFieldValue with the spanStyles from [other].
 */
fun TextFieldValue.withSpanStylesFrom(other: TextFieldValue): TextFieldValue =
    this.copy(annotatedString = this.annotatedString.copy(spanStyles = other.annotatedString.spanStyles))

/**
 * Renders the text with a <delta> marker wherever one span style hands over to the next. For "ab"
 * with spans [0,1) and [1,2), the result is "<delta>a<delta>b".
 */
fun showSpanStyleDeltasAlongsideText(annotatedString: AnnotatedString): String {
    val spanStyleIterator = annotatedString.spanStyles.iterator()
    // The result will have window [i-1..i] applied, so this must be one character behind.
    var spanBefore = AnnotatedString.Range<SpanStyle>(SpanStyle(), -1, 0)
    // Text without span styles starts with none after it.
    var spanAfter: AnnotatedString.Range<SpanStyle>? = if (spanStyleIterator.hasNext()) spanStyleIterator.next() else null
    val result = StringBuilder()
    for ((i, c) in annotatedString.text.withIndex()) {
        // Advances past every span that ends at or before i, so runs of adjacent zero-width spans
        // each emit a marker.
        while (i >= spanBefore.end) {
            val sb = spanBefore
            if (spanAfter == null) {
                result.append("SpanStyles Exhausted! ${SpanStyle().replaces(spanBefore.item)}")
                // The rest of the text has no span style.
                spanBefore = AnnotatedString.Range(SpanStyle(), sb.end, annotatedString.text.length)
            } else {
                val sa = spanAfter
                if (sa.start == sb.end) {
                    result.append("<${sa.item.replaces(sb.item)}>")
                    spanBefore = spanAfter
                } else {
                    result.append("SpanStyles GAP! [${sb.end} .. ${sa.start}] ${sa.item.replaces(sb.item)}")
                    spanBefore = sa
                }
            }
            spanAfter = if (spanStyleIterator.hasNext()) {
                spanStyleIterator.next()
            } else {
                null
            }
        }
        result.append(c)
    }
    // Spans left over after the text must be zero-width and sit exactly at the text end; anything
    // else throws.
    while (spanAfter != null) {
        val sb = spanBefore
        val sa = spanAfter
        spanBefore = sa
        if (sa.start != sa.end || sa.end != annotatedString.text.length) {
            throw IllegalStateException("Trailing span style range falls outside text bounds.")
        }
        result.append("<${sa.item.replaces(sb.item)}>")
        spanAfter = if (spanStyleIterator.hasNext()) {
            spanStyleIterator.next()
        } else {
            null
        }
    }
    return result.toString()
}

/**
 * Add or remove a decoration from TextDecoration to TextDecoration
 * - t.with(change) returns t.plus(change) except when change is null, in which case, t is returned as-is.
 */
fun TextDecoration.with(other: TextDecoration?): TextDecoration = this.plus(other ?: TextDecoration.None)

/**
 * - t.without(change) returns the previous decoration as with change removed from it.
 * - Cancels if change === t, returning None.
 * - If change is not None and not set on t, this is a no-op.
 * - If change is Underline, replaces t with LineThrough.
 * - If change is LineThrough, replaces t with Underline.
 */
fun TextDecoration.without(other: TextDecoration?): TextDecoration {
    var res = this
    // Acts only when other is a real decoration already present on this. None, null or an absent
    // decoration returns this unchanged.
    if (other != null && other != TextDecoration.None && this.contains(other)) {
        // Anything other than an exact match is a combination, so what remains is the other line.
        // For example, Underline+LineThrough without Underline gives LineThrough.
        res = if (res == other) TextDecoration.None else {
            if (other == TextDecoration.Underline) {
                TextDecoration.LineThrough
            } else {
                // Technically this is if other is LineThrough, but this is so obscure just run with it when sdk adds more.
                TextDecoration.Underline
            }
        }
    }
    return res
}

/**
 * Lists only the properties that differ, as "old->new". Identical styles give "SpanStyle()".
 */
private fun SpanStyle.replaces(other: SpanStyle): String {
    val sb = StringBuilder()
    sb.append("SpanStyle(")
    // Font size uses the approximate eq, unlike the exact == used for the other properties.
    sb.append(unless("${other.fontSize}->$fontSize") { fontSize eq other.fontSize })
    sb.append(unless("${other.fontWeight}->$fontWeight") { fontWeight == other.fontWeight })
    sb.append(unless("${other.fontStyle}->$fontStyle") { fontStyle == other.fontStyle })
    sb.append(unless("${other.fontSynthesis}->$fontSynthesis") { fontSynthesis == other.fontSynthesis })
    sb.append(unless("${other.fontFamily}->$fontFamily") { fontFamily == other.fontFamily })
    sb.append(unless("${other.fontFeatureSettings}->$fontFeatureSettings") { fontFeatureSettings == other.fontFeatureSettings })
    sb.append(unless("${other.letterSpacing}->$letterSpacing") { letterSpacing == other.letterSpacing })
    sb.append(unless("${other.baselineShift}->$baselineShift") { baselineShift == other.baselineShift })
    sb.append(unless("${other.textGeometricTransform}->$textGeometricTransform") { textGeometricTransform == other.textGeometricTransform })
    sb.append(unless("${other.localeList}->$localeList") {
        localeList == other.localeList
    })
    sb.append(unless("${other.background}->$background") {
        background == other.background
    })
    sb.append(unless("${other.textDecoration}->$textDecoration") { textDecoration == other.textDecoration })
    sb.append(unless("${other.shadow}->$shadow") { shadow == other.shadow })
    sb.append(unless("${other.platformStyle}->$platformStyle") { platformStyle == other.platformStyle })
    sb.append(unless("${other.drawStyle}->$drawStyle") { drawStyle == other.drawStyle })
    sb.append(")")
    // Fires when no listed property differs.
    if (sb.toString() == "SpanStyle()") {
        logInfo("", "STOP")
    }
    return sb.toString()
}

/**
 * Returns an empty string when test holds, otherwise text. The caller builds text eagerly either
 * way.
 */
private fun unless(text: String, test: ()->Boolean): String {
    return if (test.invoke()) {
        ""
    } else {
        text
    }
}

/**
 * Falls back to other only when this is Unspecified. For example, Unspecified or 14.sp gives
 * 14.sp.
 */
infix fun TextUnit.or(other: TextUnit): TextUnit {
    return if (this == TextUnit.Unspecified) other else this
}

/**
 * Compares raw values only, so sp and em sizes with the same number count as equal.
 */
infix fun TextUnit.eq(other: TextUnit): Boolean {
    return this.value.equalsIsh(other.value)
}

// Give a sp-based TextUnit a slightly altered size.
// We need the old size to get a sensible default.
fun TextUnit.scaleBy(scalar: Double): TextUnit {
    // Em sizes throw. An Unspecified size scales DEFAULT_FONT_SIZE instead, so scaleBy(1.5) gives
    // 14 × 1.5 = 21.0 before toNdp(2).
    if (this != TextUnit.Unspecified && !this.isSp) throw IllegalStateException("I assumed you'd be sizing in sp.")
    return if (this == TextUnit.Unspecified) {
        (DEFAULT_FONT_SIZE.value * scalar).toNdp(2).sp
    } else {
        (this.value * scalar).toNdp(2).sp
    }
}

/**
 * Number of characters the range covers; zero for an empty range.
 */
val <T> AnnotatedString.Range<T>.width: Int
    get() = end - start
