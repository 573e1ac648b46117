/*
 * Stores two string settings, a notes file URI and a current group, in a Preferences DataStore and
 * exposes each as a Flow that emits a fixed marker when its key is absent. The setters and the
 * remover suspend until the edit is applied. isUnset tells callers whether a flow value is that
 * marker, and looksLikeDocumentUri checks a string prefix.
 */
package org.taltaza.styncynotes.ui.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.taltaza.styncynotes.logInfo2

class SettingsRepository(
    private val dataStore: DataStore<Preferences>,
) {

    val currentNotesFileUri: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[NOTES_FILE_URI] ?: UNSET_STRING
        }

    val currentGroup: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[CURRENT_GROUP] ?: UNSET_STRING
        }

    suspend fun setNotesFileUri(uri: String) {
        dataStore.edit { preferences ->
            preferences[NOTES_FILE_URI] = uri
        }
    }

    /**
     * Removing the key makes currentNotesFileUri emit the unset marker again rather than an empty
     * string.
     */
    suspend fun unsetNotesFileUri() {
        dataStore.edit { preferences ->
            preferences.remove(NOTES_FILE_URI)
        }
    }

    suspend fun setCurrentGroup(group: String) {
        logInfo2(this, "setCurrentGroup($group)::START")
        dataStore.edit { preferences ->
            preferences[CURRENT_GROUP] = group
        }
        logInfo2(this, "setCurrentGroup($group)::END")
    }

    private companion object {
        private val NOTES_FILE_URI = stringPreferencesKey("notes_file_uri")
        private val CURRENT_GROUP = stringPreferencesKey("current_group")
    }
}

private const val UNSET_STRING = "<UNSET>"

/**
 * A plain prefix test that does not parse the URI.
 */
fun String.looksLikeDocumentUri() : Boolean {
    return this.startsWith("content://com.android.")
}

fun String.isUnset() : Boolean {
    return this == UNSET_STRING
}
