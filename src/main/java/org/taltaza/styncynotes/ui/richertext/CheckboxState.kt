/*
 * Two checkbox states, each holding space-padded display text; toggle swaps one for the other.
 */
package org.taltaza.styncynotes.ui.richertext

enum class CheckboxState(val text: String) {
    TICKED( " \u2611 "),
    UNTICKED( " \u2610 ");

    fun toggle() = if (this == TICKED) UNTICKED else TICKED
}
