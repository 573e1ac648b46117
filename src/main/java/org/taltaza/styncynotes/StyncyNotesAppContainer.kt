/*
 * Builds the app's repositories from an application Context, backing settings with a Preferences
 * DataStore and creating notes with no arguments.
 */
package org.taltaza.styncynotes

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import org.taltaza.styncynotes.data.NotesRepository
import org.taltaza.styncynotes.ui.data.SettingsRepository

/**
 * The preferencesDataStore delegate gives one shared DataStore for the file named settings.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class StyncyNotesAppContainer(appCtx: Context): AppContainer {
    override val settingsRepository: SettingsRepository =
            SettingsRepository(appCtx.dataStore)
    override val notesRepository: NotesRepository =
            NotesRepository()
}
