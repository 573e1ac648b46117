package org.taltaza.styncynotes.ui.model

/**
 * The empty name means that no group is chosen.
 */
const val UNSET: GroupName = ""
