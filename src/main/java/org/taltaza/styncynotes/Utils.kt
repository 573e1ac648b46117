/*
 * Small shared helpers: a color blend, logging wrappers that turn any tag and message into
 * strings, half-up rounding, a float tolerance test, and edits to maps and lists that work on a
 * fresh mutable copy and return it, so the receiver keeps its contents.
 */
package org.taltaza.styncynotes

import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import kotlin.math.abs
import kotlin.math.floor

/**
 * Keeps this color's RGB at alpha 0.8 and draws it over c, so the result is 80% this color and 20%
 * c.
 */
fun Color.highlight(c: Color): Color = Color(red, green, blue, 0.8f).compositeOver(c)

/**
 *  Type-safe logging functions.
 */

fun logError(tag: Any, msg: Any) { Log.e(tag.toString(), msg.toString()) }
fun logError(tag: Any, msg: Any, e: Throwable) { Log.e(tag.toString(), msg.toString(), e) }
fun logInfo(tag: Any, msg: Any) { Log.i(tag.toString(), msg.toString()) }
fun Any.logInfo2(msg: Any) { Log.i(this.javaClass.simpleName, msg.toString()) }
/**
 * Passes tag as the receiver, so the log tag is the class name of tag, not its toString.
 */
@JvmName("logInfo2Tagged") fun logInfo2(tag: Any, msg: Any) { tag.logInfo2(msg) }
fun Any.logWarn2(msg: Any) { Log.w(this.javaClass.simpleName, msg.toString()) }
fun logError2(tag: Any, msg: Any, t: Throwable) { Log.e(tag.javaClass.simpleName, msg.toString(), t) }

/**
 * Rounds half up to dp decimal places.
 */
fun Double.toNdp(dp: Int): Double {
    // Scale is 10^dp: dp = 2 gives 100, so 1.23456 becomes 1.23.
    val x = (1..dp).fold(1) { a, x -> a * 10 }
    val y = this * x
    // Adds one before flooring when the fraction is at least 0.5, which rounds halves toward
    // positive infinity: with dp 0, 2.5 gives 3 and -2.5 gives -2.
    return floor(if (y - floor(y) >= 0.5) y + 1 else y) / x
}

/**
 * Uses an absolute tolerance of 0.000001, whatever the size of the values.
 */
fun Float.equalsIsh(b: Float) = abs(this - b) < 0.000001

fun <K, V> Map<K, V>.copy(vararg pairs: Pair<K, V>): Map<K, V> = toMutableMap().apply { pairs.forEach { put(it.first, it.second) } }
fun <K, V> Map<K, V>.del(vararg keys: K) = toMutableMap().apply { keys.forEach { remove(it) } }
fun <T> List<T>.copy(vararg pairs: Pair<Int, T>): List<T> = toMutableList().apply { pairs.forEach { set(it.first, it.second) } }
fun <T> List<T>.add(vararg items: T) = toMutableList().apply { items.forEach { add(it) } }
/**
 * Removes the highest index first so earlier removals don't shift the later ones: del(1, 3) on
 * five items removes index 3 and then index 1.
 */
fun <T> List<T>.del(vararg idxs: Int): List<T> = toMutableList().apply { idxs.sortedDescending().forEach { removeAt(it) } }

/**
 * Puts the receiver second, so value.at(i) builds Pair(i, value), the order List.copy expects.
 */
fun <A,B> A.at(that: B) = Pair(that, this)
fun Int.ifNeg(block: (Int) -> Int) = if (this < 0) block(this) else this
