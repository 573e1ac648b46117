package org.taltaza.styncynotes.ui.data

/**
 * Sentinel for a setting that was never chosen. It is matched by exact equality only.
 */
private const val UNSET_STRING = "<UNSET>"

fun String.looksLikeDocumentUri() : Boolean {
    return this.startsWith("content://com.android.")
}

fun String.isUnset() : Boolean {
    return this == UNSET_STRING
}
