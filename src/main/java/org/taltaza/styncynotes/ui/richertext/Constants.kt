/*
 * Holds a single shared compile-time integer constant, set to ten.
 */
package org.taltaza.styncynotes.ui.richertext

object Constants {
    const val FIND_DELTA_BLOCK_BOUNDS_MAX_MATCH = 10
}
