/*
 * Declares five fixed constants, Note through Confirm, with no data or behavior.
 */
package org.taltaza.styncynotes.ui

enum class StyncyNotesScreen {
    Note,
    Notes,
    Colors,
    Formats,
    Confirm,
}
