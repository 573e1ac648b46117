/*
 * Defines GroupName as an alias of String and UNSET, the empty name used when no group is chosen.
 */
package org.taltaza.styncynotes.ui.model

typealias GroupName = String

const val UNSET: GroupName = ""
