/*
 * Keeps the notes UI state and links the screen to the settings and notes repositories. All state
 * changes go through _uiState, which is exposed read-only as uiState. Repository calls run in
 * viewModelScope coroutines, and refreshNotesCache re-reads the groups, notes and selected note
 * into the state. Two loops started in init keep the state current: one follows the stored current
 * group, and the other polls the repository for staleness. Edits change the state at once and are
 * persisted in the background.
 */
package org.taltaza.styncynotes.ui.model

import android.net.Uri
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.taltaza.styncynotes.StyncyNotesApplication
import org.taltaza.styncynotes.data.BackingStore
import org.taltaza.styncynotes.data.Color
import org.taltaza.styncynotes.data.Note
import org.taltaza.styncynotes.data.NotesRepository
import org.taltaza.styncynotes.logError2
import org.taltaza.styncynotes.logInfo
import org.taltaza.styncynotes.logInfo2
import org.taltaza.styncynotes.ui.data.SettingsRepository
import org.taltaza.styncynotes.ui.data.isUnset
import org.taltaza.styncynotes.ui.richertext.Format
import org.taltaza.styncynotes.ui.richertext.toggleBulletList
import org.taltaza.styncynotes.ui.richertext.toggleCheckList

private const val STALE_POLL_MS = 1000L
/**
 * Initial value of the URI StateFlow before the settings flow has emitted.
 */
private const val PENDING_DATA_STRING = ""

/**
 * Returns a converter that turns a Flow into a StateFlow in the given scope. The StateFlow starts
 * at initVal and keeps the upstream running for 5000 ms after the last subscriber leaves.
 */
internal fun <T> sinkBuilder(scope: CoroutineScope, initVal: T): (Flow<T>) -> StateFlow<T> {
    return { flow ->
        flow.stateIn(scope, SharingStarted.WhileSubscribed(5000), initVal)
    }
}

class StyncyNotesViewModel (
    val settingsRepository: SettingsRepository,
    private val notesRepository: NotesRepository,
) : ViewModel() {
    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast requires the Application to be a StyncyNotesApplication. Otherwise it
                // throws a ClassCastException.
                val application = (this[APPLICATION_KEY] as StyncyNotesApplication)
                StyncyNotesViewModel(
                    settingsRepository = application.container.settingsRepository,
                    notesRepository = application.container.notesRepository
                )
            }
        }
    }

    /**
     * This is internal rather than private, so code in the same module can write the state
     * directly.
     */
    internal val _uiState = MutableStateFlow(StyncyNotesUiState())
    val uiState: StateFlow<StyncyNotesUiState> = _uiState.asStateFlow()
    private val stringSink = sinkBuilder(viewModelScope, PENDING_DATA_STRING)
    /**
     * Reading value does not subscribe. Until something collects this flow it stays at the empty
     * PENDING_DATA_STRING, so the comparison in setNotesFileUri cannot match and the write goes
     * ahead.
     */
    private val currentNotesFileUri = stringSink(settingsRepository.currentNotesFileUri)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            settingsRepository.currentGroup.collect { group ->
                logInfo("StyncyNotesViewModel", "Group changed to $group")
                // An unset group is ignored, and the state keeps its previous group.
                if (!group.isUnset()) {
                    _uiState.update { it.copy(group = group, pendingGroupName = group) }
                    refreshNotesCache()
                }
            }
        }

        // Poll the repository once per second and reload the cache when it has gone stale
        viewModelScope.launch(Dispatchers.IO) {
            // This loop never exits on its own. It ends when viewModelScope is cancelled, because
            // delay is cancellable.
            do {
                delay(STALE_POLL_MS)
                if (notesRepository.isStale()) {
                    logInfo("StyncyNotesViewModel", "Repo staleness detected.  Refreshing...")
                    refreshNotesCache()
                }
            } while (true)
        }
    }

    val rtFocusRequester = FocusRequester()
    fun setNotesFileUri(notesFileUri: Uri) {
        // Skips the write when the URI equals the stored one.
        if (notesFileUri.toString() == currentNotesFileUri.value) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            settingsRepository.setNotesFileUri(notesFileUri.toString())
        }
    }

    fun unsetNotesFileUri() {
        viewModelScope.launch(Dispatchers.IO) {
            settingsRepository.unsetNotesFileUri()
        }
    }

    /**
     * Switches the store, then keeps the current group if the new store has it, or otherwise
     * selects the first group, or UNSET if there is none. A failure is logged and handed to
     * onFailure on the IO dispatcher. Either way the cache is refreshed afterwards.
     */
    fun setBackingStore(backingStore: BackingStore, onFailure: suspend (Throwable) -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                notesRepository.setBackingStore(backingStore)
                notesRepository.getGroups().let {
                    // Try our best to reset the app state
                    if (it.contains(_uiState.value.group)) {
                        // noop; the state is still consistent
                    } else {
                        setCurrentGroup(it.firstOrNull() ?: UNSET)
                    }
                }
            } catch (e: Exception) {
                // Swallow the failure so that the refresh below still runs
                logError2(this, "Couldn't access the underlying backing store.  You'll need to reselect", e)
                onFailure(e)
            }
            refreshNotesCache()
        }
    }

    /**
     * Must be called from a coroutine; callers here run it on Dispatchers.IO. The current group is
     * read before the update, so the notes are fetched for the group selected at call time.
     */
    internal suspend fun refreshNotesCache() {
        logInfo2(this, "refreshNotesCache()::START")
        val newGroups = notesRepository.getAll()
        val currentGroupName = _uiState.value.group

        // Re-fetch the selected note so that it reflects what the repository holds
        val currentNote = _uiState.value.note
        // MutableStateFlow.update may run this lambda more than once under contention, which
        // repeats the repository reads.
        _uiState.update {
            if (newGroups.containsKey(currentGroupName)) {
                it.copy(
                    groups = newGroups,
                    group = currentGroupName,
                    notes = notesRepository.getNotesForGroup(currentGroupName),
                    note = if (currentNote != null) notesRepository.getNoteForGroupAt(currentGroupName, currentNote.idx) else it.note
                )
            } else {
                // If the current group is no longer present, only the group map is replaced, and
                // notes and note keep their old values.
                it.copy(
                    groups = newGroups
                )
            }
        }
        logInfo2(this, "refreshNotesCache()::END")
    }

    /**
     * The state changes synchronously, so the UI switches at once, while the choice is saved to
     * settings in the background.
     */
    fun setCurrentGroup(group: String) {
        _uiState.update {
            it.copy(
                group = group,
                pendingGroupName = group
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            settingsRepository.setCurrentGroup(group)
        }
    }

    fun setCurrentNote(note: Note) {
        _uiState.update {
            it.copy(note=note)
        }
    }

    private fun unsetCurrentNote() {
        _uiState.update {
            it.copy(note=null)
        }
    }

    /**
     * Requires a selected note, or the !! throws. The new TextFieldValue is always kept in the
     * state even when nothing is persisted.
     */
    fun updateNoteTfv(tfv: TextFieldValue) {
        logInfo2(this, "updateNoteTfv(...)::START")
        _uiState.update {
            val newNote = it.note!!.copy(textFieldValue = tfv)

            // Persist dirty edits to the repo in the background
            if (newNote.stickyString.isDirty()) {
                viewModelScope.launch {
                    notesRepository.updateNote(newNote)
                }
            }
            it.copy(
                note = newNote
            )
        }
        logInfo2(this, "updateNoteTfv(...)::END")
    }

    /**
     * Both toggles build a new TextFieldValue from the selected note's value and sticky string.
     * They route it through updateNoteTfv, so the same persistence rule applies.
     */
    fun toggleChecklist() {
        updateNoteTfv(toggleCheckList(
            _uiState.value.note!!.textFieldValue,
            _uiState.value.note!!.stickyString
        ))
    }

    fun toggleBullets() {
        updateNoteTfv(toggleBulletList(
            _uiState.value.note!!.textFieldValue,
            _uiState.value.note!!.stickyString
        ))
    }

    /**
     * The colour is saved, then the cache is refreshed so the group lists show the new colour.
     */
    fun updateNoteColor(color: Color) {
        _uiState.update {
            val newNote = it.note!!.copy(color = color)
            viewModelScope.launch {
                notesRepository.updateNote(newNote)
                refreshNotesCache()
            }
            it.copy(
                note = newNote
            )
        }
    }

    /**
     * applyFormat changes the note's sticky string in place over the current selection. The new
     * annotatedString is then copied into the field value and passed through updateNoteTfv.
     */
    fun updateNoteFormat(format: Format) {
        val note = _uiState.value.note!!
        val selection = note.textFieldValue.selection
        note.stickyString.applyFormat(format, selection.start, selection.end)
        logInfo2(selection, "${selection.start} -> ${selection.end}")
        updateNoteTfv(note.textFieldValue.copy(
            annotatedString = note.stickyString.annotatedString
        ))
        logInfo2(note, "")
    }

    /**
     * Only updates the edited name in the state; nothing is persisted.
     */
    fun updatePendingGroupName(pendingGroupName: String) {
        _uiState.update {
            it.copy(
                pendingGroupName = pendingGroupName
            )
        }
    }

    /**
     * The cache is refreshed before selecting, so the new note is already in notes when it becomes
     * current.
     */
    fun addNewNote() {
        viewModelScope.launch(Dispatchers.IO) {
            notesRepository.addNewNoteToGroup(_uiState.value.group).let {
                refreshNotesCache()
                setCurrentNote(it)
            }
        }
    }

    fun deleteNote(note: Note) {
        viewModelScope.launch(Dispatchers.IO) {
            notesRepository.deleteNote(note)
            // The selection is cleared before the refresh. Otherwise refreshNotesCache would
            // re-fetch whatever note now sits at the deleted note's idx.
            if (_uiState.value.note == note) {
                unsetCurrentNote()
            }
            refreshNotesCache()
        }
    }

    /**
     * The title is persisted without a cache refresh.
     */
    fun updateNoteTitle(title: String) {
        logInfo2(this, "updateNoteTitle(...)::START")
        _uiState.update {
            val newNote = it.note!!.copy(title = title)
            viewModelScope.launch {
                notesRepository.updateNote(newNote)
            }
            it.copy(
                note = newNote
            )
        }
        logInfo2(this, "updateNoteTitle(...)::END")
    }

    /**
     * Stores a message and action in the state; clearConfirmableAction resets them to an empty
     * message and a no-op.
     */
    fun registerConfirmableAction(msg: String, action: () -> Unit) {
        _uiState.update {
            it.copy(
                confirmationMsg = msg,
                confirmationAction = action
            )
        }
    }

    fun clearConfirmableAction() {
        _uiState.update {
            it.copy(
                confirmationMsg = "",
                confirmationAction = {}
            )
        }
    }

    fun addNewGroup(group: String) {
        viewModelScope.launch(Dispatchers.IO) {
            notesRepository.addNewGroup(group)
            setCurrentGroup(group)
        }
    }

    /**
     * Throws IllegalArgumentException at once if the group is unknown. The next group comes from
     * the key order of groups. For example, with [A, B, C], deleting A selects B, deleting C
     * selects B, and deleting the only group selects UNSET.
     */
    fun delGroup(group: String) {
        val groupNames = _uiState.value.groups.keys.toList()
        val idx = groupNames.indexOf(group)
        if (idx < 0) {
            throw IllegalArgumentException("No such group '$group'")
        }
        val newGroup = when (groupNames.size) {
            1 -> UNSET
            else -> when (idx) {
                0 -> groupNames[1]
                else -> groupNames[idx - 1]
            }
        }
        // The deletion runs in the background, so the selection may change before the repository
        // has removed the group.
        viewModelScope.launch(Dispatchers.IO) {
            notesRepository.deleteGroup(group)
        }
        setCurrentGroup(newGroup)
    }

    /**
     * Renames in the repository first, then selects the new name.
     */
    fun renameGroup(group: String, pendingGroup: String) {
        viewModelScope.launch(Dispatchers.IO) {
            notesRepository.renameGroup(group, pendingGroup)
            setCurrentGroup(pendingGroup)
        }
    }

    fun setErrorNotificationMessage(s: String) {
        _uiState.update {
            it.copy(
                errorNotificationMessage = s
            )
        }
    }

    fun isNoteSelected(): Boolean {
        return _uiState.value.note != null
    }
}
