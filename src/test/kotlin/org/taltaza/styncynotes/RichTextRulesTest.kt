/*
 * Tests the rules under the rich text without a screen. It covers StickyPy markup read and written
 * back, formats toggled on ranges, spans split by overlaps and shrunk by deletions, list edits at
 * the start of the text, telling edits apart from two TextFieldValues, and rounding.
 */
package org.taltaza.styncynotes

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.taltaza.styncynotes.ui.data.fromStickyPy
import org.taltaza.styncynotes.ui.data.toStickyPy
import org.taltaza.styncynotes.ui.richertext.CheckboxState
import org.taltaza.styncynotes.ui.richertext.Format
import org.taltaza.styncynotes.ui.richertext.RichTextEvent
import org.taltaza.styncynotes.ui.richertext.accommodateTyping
import org.taltaza.styncynotes.ui.richertext.toggleBulletList
import org.taltaza.styncynotes.ui.richertext.whatHappened

/** The rules under the rich text: markup, span bookkeeping, edit detection and rounding. */
@RunWith(RobolectricTestRunner::class) // android.util.Log
class RichTextRulesTest {
    @Test
    fun stickyPyMarkupReadsBackToTheSameTextAndFormats() {
        // Each format wraps its own name, followed by checkbox lines ticked 0 and 1 and a bullet
        // line. Read back, the boxes show as ' ☐ ' and ' ☑ ' followed by the markup's own space,
        // and the bullet shows as ' • '. Writing the text out again must give back the same
        // markup.
        val markup = Format.FORMATS.joinToString("") { "${it.tag}${it.name}${it.tag} " } +
            "\n#check:0 todo\n#check:1 done\n#bullet:item"
        val sticky = fromStickyPy(markup)
        assertEquals(" ☐  todo\n ☑  done\n • item", sticky.getText().substringAfter("\n"))
        assertEquals(markup, toStickyPy(sticky))
    }

    @Test
    fun eachFormatIsAppliedToARangeAndRemovedByApplyingItAgain() {
        for (format in Format.FORMATS) {
            val sticky = fromStickyPy("abcdef")
            // The offsets are given in reverse as (4, 1) and still tag 'bcd', so their order does
            // not matter. The call with (1, 4) then toggles the format off.
            sticky.applyFormat(format, 4, 1)
            assertEquals(format.name, "a${format.tag}bcd${format.tag}ef", toStickyPy(sticky))
            sticky.applyFormat(format, 1, 4)
            assertEquals(format.name, "abcdef", toStickyPy(sticky))
            // A size scaled up and back down is the size that it was.
            assertEquals(format.name, listOf(14.sp()), sticky.annotatedString.spanStyles.map { it.item.fontSize }.distinct())
        }
    }

    @Test
    fun removingOneLineDecorationKeepsTheOther() {
        val sticky = fromStickyPy("#tag:underline:#tag:strikethrough:ab")
        sticky.applyFormat(Format.UNDERLINE, 0, 2)
        assertEquals(TextDecoration.LineThrough, sticky.annotatedString.spanStyles.last().item.textDecoration)
    }

    @Test
    fun overlappingFormatsSplitSpansAndDeletingAcrossThemKeepsTheRest() {
        val sticky = fromStickyPy("abcdefghij")
        sticky.applyFormat(Format.BOLD, 2, 5)
        sticky.applyFormat(Format.ITALIC, 4, 8)
        // Bold on 2..5 and italic on 4..8 overlap on 'e', so the text splits into ab, bold cd,
        // bold-italic e, italic fgh and ij. Deleting 3..6 removes d, e and f.
        assertEquals("ab#tag:bold:cd#tag:italic:e#tag:bold:fgh#tag:italic:ij", toStickyPy(sticky))
        sticky.deleteText(3, 6)
        assertEquals("ab#tag:bold:c#tag:bold:#tag:italic:gh#tag:italic:ij", toStickyPy(sticky))
        // The spans still cover the text end to end with no gap: ab, bold c, italic gh and ij.
        assertEquals(listOf(0 to 2, 2 to 3, 3 to 5, 5 to 7), sticky.flags.map { it.start to it.end })
        // Deleting everything leaves a span for the next insert to extend.
        sticky.deleteText(0, 7)
        sticky.insertText("new", 0)
        assertEquals("new", toStickyPy(sticky))
    }

    @Test
    fun listEditsAtTheVeryStartOfTheTextStayInsideIt() {
        // Enter at 0 when the text already starts with a newline.
        val sticky = fromStickyPy("\none")
        // The Enter typed at offset 0 must be inserted at 0 as well, in front of the newline that
        // is already there.
        accommodateTyping(TextFieldValue(sticky.annotatedString, TextRange(0)), sticky, RichTextEvent.AddText("\n", 0))
        assertEquals("\n\none", sticky.getText())
        // Toggling a bullet off with the cursor before it leaves the cursor at the line start.
        val bullet = fromStickyPy("#bullet:one")
        val off = toggleBulletList(TextFieldValue(bullet.annotatedString, TextRange(0)), bullet)
        assertEquals("one" to TextRange(0), off.text to off.selection)
    }

    @Test
    fun spanDeltasAreShownForUnstyledPartlyStyledAndGappedText() {
        val bold = SpanStyle(fontWeight = FontWeight.Bold)
        for (spans in listOf(emptyList(), listOf(AnnotatedString.Range(bold, 0, 1)),
                listOf(AnnotatedString.Range(bold, 0, 1), AnnotatedString.Range(bold, 2, 3)))) {
            // Each case only has to render and end with the text's tail. The cases are no spans,
            // one leading span, and two spans with a gap between them.
            val shown = showSpanStyleDeltasAlongsideText(AnnotatedString("abc", spans))
            assertTrue(shown, shown.endsWith("bc"))
        }
    }

    @Test
    fun whatHappenedTellsInsertDeleteSwapTapAndCursorMoveApart() {
        fun tfv(text: String, cursor: Int) = TextFieldValue(text, TextRange(cursor))
        assertEquals(RichTextEvent.AddText(",", 5), whatHappened(tfv("hello world", 5), tfv("hello, world", 6)))
        assertEquals(RichTextEvent.DelText(5, 6), whatHappened(tfv("hello, world", 6), tfv("hello world", 5)))
        // The Delete key removes the character after an unmoved cursor.
        assertEquals(RichTextEvent.DelText(2, 3), whatHappened(tfv("abcdef", 2), tfv("abdef", 2)))
        // 'teh' to 'the ' is neither a single insert nor a single delete, so it is reported as
        // 'eh' swapped for 'he ' at offset 1.
        assertEquals(RichTextEvent.TextSwap("eh", "he ", 1), whatHappened(tfv("teh", 3), tfv("the ", 4)))
        // The text is unchanged and the cursor lands inside the unticked box, so the change is a
        // checkbox tap at offset 0 and not a cursor move.
        assertEquals(RichTextEvent.CheckboxTap(CheckboxState.UNTICKED, 0), whatHappened(tfv(" ☐ x", 4), tfv(" ☐ x", 2)))
        assertEquals(RichTextEvent.CursorMove(4, 3), whatHappened(tfv("abcdef", 4), tfv("abcdef", 3)))
    }

    @Test
    fun toNdpRoundsHalfUpToTheGivenPlaces() {
        // 2.5 rounded to no places gives 3.0, so halves round up. 14 sp scaled by 1.3 gives 18.2
        // sp.
        assertEquals(1.23, 1.23456.toNdp(2), 0.0)
        assertEquals(1.24, 1.2356.toNdp(2), 0.0)
        assertEquals(3.0, 2.5.toNdp(0), 0.0)
        assertEquals(18.2, 14.sp().scaleBy(1.3).value.toDouble(), 1e-5)
    }

    private fun Int.sp() = androidx.compose.ui.unit.TextUnit(this.toFloat(), androidx.compose.ui.unit.TextUnitType.Sp)
}
