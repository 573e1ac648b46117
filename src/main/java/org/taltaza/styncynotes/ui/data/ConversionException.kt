/*
 * Defines an exception that carries a message and an optional underlying cause.
 */
package org.taltaza.styncynotes.ui.data

class ConversionException(msg: String, cause: Exception? = null) : Exception(msg, cause)
