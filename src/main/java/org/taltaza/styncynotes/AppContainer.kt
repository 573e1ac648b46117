/*
 * Declares the repositories the app shares, one for notes and one for settings.
 */
package org.taltaza.styncynotes

import org.taltaza.styncynotes.data.NotesRepository
import org.taltaza.styncynotes.ui.data.SettingsRepository

interface AppContainer {
    val notesRepository: NotesRepository
    val settingsRepository: SettingsRepository
}
