package org.taltaza.styncynotes.ui.richertext

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import org.taltaza.styncynotes.ifNeg
import org.taltaza.styncynotes.logInfo2
import org.taltaza.styncynotes.showSpanStyleDeltasAlongsideText

/**
 * Text plus two parallel span lists, styles and flagss, kept the same size with identical bounds
 * at each index. Spans run back to back from 0 to the text length; with empty text there is one
 * zero-length span.
 */
class StickyString(initialStyle: SpanStyle = DEFAULT_INITIAL_SPAN_STYLE) {
    private var dirty = false

    private val text = StringBuilder()

    private val initialStyleRange = AnnotatedString.Range(initialStyle, 0, 0)
    private val initialFlagsRange = AnnotatedString.Range(Format.EMPTY_FLAGS, 0, 0)

    private val styles = mutableListOf(initialStyleRange)
    private val flagss = mutableListOf(initialFlagsRange)

    private val textLength: Int
        get() {
            return text.length
        }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while edits continue.
     */
    @get:Synchronized
    val flags: List<AnnotatedString.Range<String>>
        get() = flagss.toList()

    @Synchronized
    fun getText(): String = text.toString()


    @Synchronized
    fun getPreviousLine(pos: Int): String {
        // Searching back from pos - 1 makes a newline just before pos end the previous line. For
        // "ab\ncd" and pos 5, lineStart is 3 and the result is "cd". At pos 0 the search finds
        // nothing, so the line starts at 0.
        val lineStart = text.lastIndexOf('\n', pos - 1) + 1
        return text.substring(lineStart, pos)
    }

    @get:Synchronized
    val annotatedString: AnnotatedString
        get() = AnnotatedString(text.toString(), styles.toList())

    @Synchronized
    fun push(txt: String) {
        dirty = true
        text.append(txt)
        val lastStyles = styles.last()
        val lastFlags = flagss.last()
        // Appended text always joins the last span.
        styles[styles.lastIndex] = lastStyles.copy(end = text.length)
        flagss[flagss.lastIndex] = lastFlags.copy(end = text.length)
    }

    // Push the style/flag range
    @Synchronized
    fun push(format: Format) {
        dirty = true
        val lastStyle = styles.last()
        val lastFlag = flagss.last()
        val (newStyle, newFlag) = format.toggle(lastStyle.item, lastFlag.item)
        // A zero-length span at the end. Text pushed or inserted at this position extends it, so
        // the toggled format applies to what is typed next.
        styles.add(AnnotatedString.Range(newStyle, text.length, text.length))
        flagss.add(AnnotatedString.Range(newFlag, text.length, text.length))
    }

    private fun getSpan(idx: Int): Pair<AnnotatedString.Range<SpanStyle>, AnnotatedString.Range<String>> =
        Pair(styles[idx], flagss[idx])

    private fun setSpan(
        idx: Int,
        style: AnnotatedString.Range<SpanStyle>,
        flags: AnnotatedString.Range<String>
    ) {
        styles[idx] = style
        flagss[idx] = flags
    }

    private fun shiftLeft(idx: Int, amount: Int) {
        val style = styles[idx]
        val flag = flagss[idx]
        styles[idx] = style.copy(start = style.start - amount, end = style.end - amount)
        flagss[idx] = flag.copy(start = flag.start - amount, end = flag.end - amount)
    }

    private fun delete(idx: Int) {
        styles.removeAt(idx)
        flagss.removeAt(idx)
    }

    private fun addSpan(
        idx: Int,
        style: AnnotatedString.Range<SpanStyle>,
        flags: AnnotatedString.Range<String>
    ) {
        styles.add(idx, style)
        flagss.add(idx, flags)
    }

    @Synchronized
    fun applyFormat(format: Format, cPos1: Int, cPos2: Int) {
//         NOTE: The valid combinations are:
//          1. Empty Selection: Caused by a cursor
//          2. Single Length Selection: Caused by any format operation (e.g., BOLD) that must
//             have had formatting (even if that format is `no formatting`)
//          3. Multi-Length Selection: Caused by formatting set by 2. then cursor motion

        logInfo2(this, "BEFORE: ${showSpanStyleDeltasAlongsideText(annotatedString)}")


        dirty = true
        // Sorting lets the cursors arrive in either order.
        val (start, end) = listOf(cPos1, cPos2).sorted()

        val (startIdx, endIdx) = splitSpansToBoundaries(start, end)

        // The first span of the section decides for the whole section. If the format is on there,
        // it is removed everywhere in the section; otherwise it is added everywhere.
        val removeFormat = format.state(flagss[startIdx].item) == Format.State.ON
        // For each <style,flag> pair in the section:
        // 1. If format is ON then disable and adjust the flags
        // 2. If format is OFF then enable and adjust the flags
        val _styles = styles.toList()
        for (i in startIdx..endIdx) {
            val pendingStyle = when {
                removeFormat -> format.disable(_styles[i].item, flagss[i].item)
                else -> format.enable(_styles[i].item, flagss[i].item)
            }
            setSpan(
                i,
                styles[i].copy(item = pendingStyle.first),
                flagss[i].copy(item = pendingStyle.second)
            )
        }
        logInfo2(this, "AFTER: ${showSpanStyleDeltasAlongsideText(annotatedString)}")
    }


    @Synchronized
    fun insertText(txt: String, pos: Int): StickyString {
        dirty = true
        text.insert(pos, txt)
        return adjustSpansForInsert(pos, txt.length)
    }

    @Synchronized
    fun deleteText(start: Int, end: Int): StickyString {
        if (start == end)
            return this

        dirty = true
        text.delete(start, end)
        return adjustSpansForDelete(start, end)
    }

    @Synchronized
    fun replaceText(pos: Int, txt: String): StickyString {
        dirty = true
        // The length is unchanged when the replaced range lies inside the text, so the spans are
        // left as they are.
        text.replace(pos, pos + txt.length, txt)
        return this
    }

    private fun adjustSpansForInsert(pos: Int, amount: Int): StickyString {

        // Find the style/flags frame with the range [start,end) containing 'pos'.
        // If 'pos' lies on frame boundaries, the last frame ending at 'pos' is taken.

        // NOTE: The initial state of the StickyString is a single AnnotatedString.Range
        // frame of size zero so insertion at pos=0 always finds a frame to extend

        let {
            // Spans are ordered by end. A miss gives -(insertion point) - 1, so -it - 1 is the
            // first span ending after pos, which is the span containing it. Past the last end, the
            // last span is taken.
            var frameIdx =
                styles.binarySearch { it.end - pos }
                    .ifNeg { -it - 1 }
                    .coerceAtMost(styles.lastIndex)

            // If several frames end at 'pos', take the last of them
            while (frameIdx + 1 < styles.size && styles[frameIdx + 1].end == pos)
                // Moving past spans that end exactly at pos lets a zero-length span added there
                // take the insert. With [0,3),[3,3) and 2 chars inserted at 3, the result is
                // [0,3),[3,5).
                frameIdx++

            frameIdx
        }.also { frameIdx ->
            // Extend the selected insertion frame and shift all frames after it
            styles[frameIdx].let { styles[frameIdx] = it.copy(end = it.end + amount) }
            flagss[frameIdx].let { flagss[frameIdx] = it.copy(end = it.end + amount) }
            for (i in frameIdx + 1..styles.lastIndex) {
                styles[i].let { styles[i] = it.copy(start = it.start + amount, end = it.end + amount) }
                flagss[i].let { flagss[i] = it.copy(start = it.start + amount, end = it.end + amount) }
            }
        }

        return this
    }

    private fun adjustSpansForDelete(cursor1: Int, cursor2: Int): StickyString {

        dirty = true

        // < === Split Section === >

        val (start, end) = listOf(cursor1, cursor2).sorted()

        // After the split, spans startIdx..endIdx cover exactly [start,end), so removing them and
        // shifting the rest keeps coverage.
        val (startIdx, endIdx) = splitSpansToBoundaries(start, end)

        // < === Delete Section === >

        // First, delete all spans of the section in reverse order
        // Then, shift all the spans right of the section left by the deleted amount

        for (i in endIdx downTo startIdx)
            // Removing from the back keeps the lower indices valid.
            delete(i)

        val deleteCount = end - start
        for (i in startIdx..styles.lastIndex)
            shiftLeft(i, deleteCount)

        // Deleting all text removes every span. Restoring the zero-length initial span gives the
        // next insert a span to extend.
        if (textLength == 0 && styles.size == 0) {
            styles.add(initialStyleRange)
            flagss.add(initialFlagsRange)
        }
        return this
    }

    private fun checkCoverageGap(
        stickyString: StickyString,
        i: Int
    ): Nothing {
        // Always throws. The Nothing return type ends the calling path.
        throw IllegalStateException(
            "Gap in styles @ $i:\n" +
                    stickyString.styles.joinToString("\n")
        )
    }

    /**
     * Checks the coverage rule: the first span starts at 0, each span starts where the previous
     * one ended, and the last ends at the text length. An empty list fails too, since _end stays
     * -1.
     */
    private fun checkCoverage() {
        var _start = -1
        var _end = -1
        styles.forEachIndexed { i, it ->
            when (_start) {
                -1 -> {
                    // The first frame must start at 0
                    if (it.start != 0) checkCoverageGap(this, 0)
                    _start = it.start
                    _end = it.end
                }
                else -> {
                    if (it.start != _end) checkCoverageGap(this, i)
                    _start = it.start
                    _end = it.end
                }
            }
        }
        if (_end != text.length) checkCoverageGap(this, _end)
        logInfo2(this, "Text Length: ${text.length} Span End: $_end")
    }

    @Synchronized
    fun isDirty(): Boolean = dirty

    @Synchronized
    fun resetDirty() {
        dirty = false
    }


    /**
     * Splits the spans holding start and end so that [start,end) is made of whole spans, and
     * returns their inclusive index range. For example, [0,5),[5,10) with (3,7) becomes
     * [0,3),[3,5),[5,7),[7,10) and returns (1,2).
     */
    private fun splitSpansToBoundaries(start: Int, end: Int): Pair<Int, Int> {

        if (start > end) throw IllegalArgumentException("Negative range [$start,$end] not supported.")

        // On a miss, -it - 2 is the last span starting before start, which is the span containing
        // it.
        var startIdx = styles.binarySearch { it.start - start }.ifNeg { -it - 2 }

        // Searching from startIdx, a miss gives the first span ending after end.
        var endIdx = styles.binarySearch(startIdx) { it.end - end }
            .ifNeg { -it - 1 }
            .coerceAtMost(styles.lastIndex)


        // Split the frame at 'startIdx' and adjust 'endIdx' if 'start' > frame.start
        // NOTE: This DOES NOT Apply any format

        var (frame, flags) = getSpan(startIdx)

        if (start > frame.start) {
            setSpan(
                startIdx++,
                frame.copy(end = start),
                flags.copy(end = start)
            ) // Left frame: [frame.start,start)
            addSpan(
                startIdx,
                frame.copy(start = start, end = frame.end),
                flags.copy(start = start, end = flags.end)
            ) // Right frame: [start,frame.end)
            // The inserted right half moves the end span one index along.
            endIdx++
        }

        // Split the frame at 'endIdx' if 'end' lies inside it
        // NOTE: Since we split at 'start' first, the following is valid regardless of whether
        // start > frame.start (see above) or not.
        val (frame2, flags2) = getSpan(endIdx)
        // No split is needed when end already falls on the span's end.
        if (end < frame2.end) {
            setSpan(
                endIdx,
                frame2.copy(end = end),
                flags2.copy(end = end)
            ) // Left frame: [frame2.start,end)

            addSpan(
                endIdx + 1,
                frame2.copy(start = end, end = frame2.end),
                flags2.copy(start = end, end = flags2.end)
            ) // Right frame: [end,frame2.end)
        }

        return Pair(startIdx, endIdx)
    }
}
