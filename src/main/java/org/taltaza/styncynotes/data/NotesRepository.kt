/*
 * Keeps notes in named groups as an in-memory map, loaded from a BackingStore as JSON and written
 * back a while after each edit. Reads go through getAll, which reloads the map when the store's
 * modification time is later than the last load or save. Each edit assigns a new map to cache and
 * calls eventuallySave, which stamps saveRequest with the current time. A collector started in
 * init waits until SAVE_DELAY_MS after a stamp and saves only if no later stamp has arrived.
 * Refreshing and switching stores first wait until pendingSaveRequests drops to zero, so queued
 * edits are written before the cache is replaced.
 */
package org.taltaza.styncynotes.data

import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.taltaza.styncynotes.add
import org.taltaza.styncynotes.at
import org.taltaza.styncynotes.copy
import org.taltaza.styncynotes.del
import org.taltaza.styncynotes.logError2
import org.taltaza.styncynotes.logInfo2
import org.taltaza.styncynotes.ui.data.fromStickyPy
import org.taltaza.styncynotes.ui.data.toStickyPy

class NotesRepository(
    private var backingStore: BackingStore = BackingStore.STUB,
    lifecycleScope: LifecycleCoroutineScope = ProcessLifecycleOwner.get().lifecycleScope,
) {

    companion object {
        const val SAVE_DELAY_MS = 5000L
        val JSON = Json {
            prettyPrint = true
        }
    }

    /**
     * -1 means no request yet; any other value is the epoch-millisecond time of the latest edit.
     */
    internal val saveRequest = MutableStateFlow(-1L)
    /**
     * Above zero while the collector is handling a request; awaitPendingSaves polls it.
     */
    internal val pendingSaveRequests = AtomicInteger(0)

    init {
        // Debounces save requests: only the most recent request saves once the delay has passed.
        lifecycleScope.launch {
            saveRequest.collect {
                if (it == -1L) return@collect
                pendingSaveRequests.incrementAndGet()
                // The wait is measured from the edit, not from when the collector sees it: a
                // request stamped at 10000 and collected at 10200 waits 4800 ms. A non-positive
                // value makes delay return at once.
                val delayMillis = SAVE_DELAY_MS + it - System.currentTimeMillis()
                delay(delayMillis)
                // While this request waits, a StateFlow delivers only the newest later value. If
                // an edit at 12000 replaced this value, this save is skipped and the later request
                // gets its own wait.
                if (it == saveRequest.value) {
                    // A failed write leaves the edits in the cache, and the next save writes them.
                    try {
                        saveAll()
                    } catch (e: Exception) {
                        logError2(this@NotesRepository, "Couldn't save the notes.", e)
                    }
                }
                // Runs after a skipped, successful or logged failed save alike, so waiters never
                // block on a finished request.
                pendingSaveRequests.decrementAndGet()
            }
        }
    }

    /**
     * Set only by refresh. Methods that read it directly call groupExists first, so that getAll
     * can load it.
     */
    private lateinit var cache: Map<String, List<Note>>
    private var lastRefresh = INIT
    /**
     * Only refresh takes this lock. Edits and saves change cache without it.
     */
    private val mutex = Mutex()

    /**
     * Example: a load at time 100 and a store modified at 150 make this true, and the next read
     * reloads.
     */
    suspend fun isStale() = lastRefresh < backingStore.lastModified()

    suspend fun setBackingStore(backingStore: BackingStore) {
        logInfo2("setBackingStore($backingStore)::START")
        // Waits first so that queued edits are written to the old store before the switch.
        awaitPendingSaves()

        if (backingStore != this.backingStore) {
            refresh(backingStore)
        }

        logInfo2("setBackingStore(...)::END")
    }

    private suspend fun awaitPendingSaves() {
        // Polls once a second with no time limit.
        while (pendingSaveRequests.get() > 0) {
            logInfo2("Waiting for pending saves...")
            delay(1000L)
        }
    }

    suspend fun getAll(): Map<String, List<Note>> {
        logInfo2("getNotes()::START")

        if (isStale()) refresh()

        logInfo2("getNotes()::END")
        return cache
    }

    suspend fun getGroups() = getAll().keys

    suspend fun addNewNoteToGroup(group: String): Note {
        logInfo2("addNewNote()::START")
        val note = Note(
            x = Random.nextInt(0, 1000),
            y = Random.nextInt(0, 1000),
            width = 200,
            height = 200,
            color = Color.YELLOW,
            title = "New Note",
            text = ""
        )

        cache = getAll().run {
            // A group that doesn't exist makes get return null, so !! throws.
            copy(group to get(group)!!.add(note))
        }

        // The note was appended, so its index is the last one; its empty text is parsed here.
        val idx = cache[group]!!.lastIndex
        note.setTransientFields(group, idx)

        logInfo2("addNewNote()::END")
        eventuallySave()
        return note
    }

    suspend fun deleteNote(note: Note) {
        logInfo2("delNote(${note.title})::START")
        cache = getAll().run {
            // The notes that remain are renumbered to match their positions: deleting index 1 of
            // four notes makes the former 2 and 3 into 1 and 2.
            copy(note.group to get(note.group)!!.del(note.idx).mapIndexed { idx, n ->
                n.apply {
                    this.idx = idx
                }
            })
        }

        logInfo2("delNote(${note.title})::END")
        eventuallySave()
    }

    suspend fun updateNote(note: Note) {
        logInfo2("updateNote(${note.title})::START")
        cache = getAll().run {
            // The note's group and idx pick the slot to replace, so they must still match where
            // the note sits.
            copy(note.group to get(note.group)!!.copy(note.at(note.idx)))
        }

        logInfo2("updateNote(${note.title})::END")
        eventuallySave()
    }

    suspend fun groupExists(group: String) = getAll().containsKey(group)

    suspend fun getNotesForGroup(group: String) = getAll()[group] ?: emptyList()

    /**
     * An index out of range, or a group that doesn't exist, gives null.
     */
    suspend fun getNoteForGroupAt(group: String, idx: Int): Note? = getNotesForGroup(group).getOrNull(idx)

    suspend fun addNewGroup(group: String) {
        logInfo2("addNewGroup($group)::START")

        require(!groupExists(group)) { "Group '$group' already exists." }

        // The new group starts empty, so deleteGroup can remove it at once.
        cache = cache.copy(group to emptyList())

        eventuallySave()
        logInfo2("addNewGroup($group)::END")
    }

    suspend fun deleteGroup(group: String) {
        logInfo2("deleteGroup($group)::START")
        require(groupExists(group)) { "Group '$group' does not exist." }
        // A group is deleted only when it holds no notes, so no note is lost with it.
        require(getNotesForGroup(group).isEmpty()) { "Group '$group' is not empty." }

        cache = cache.del(group)
        eventuallySave()
        logInfo2("deleteGroup($group)::END")
    }

    suspend fun renameGroup(group: String, pendingGroup: String) {
        logInfo2("renameGroup($group, $pendingGroup)::START")

        require(groupExists(group)) { "Group '$group' does not exist." }
        require(!groupExists(pendingGroup)) { "Group '$pendingGroup' already exists." }

        cache = cache.mapKeys { (g, _) -> if (g == group) pendingGroup else g }
        // The notes carry their group's name, which updates and deletes look up.
        cache[pendingGroup]!!.forEach { it.group = pendingGroup }

        eventuallySave()
        logInfo2("renameGroup($group, $pendingGroup)::END")
    }

    private fun eventuallySave() {
        // Retries if another caller changed the value between the read and the set.
        do {
            val prior = saveRequest.value
        } while (!saveRequest.compareAndSet(prior, System.currentTimeMillis()))
    }

    internal suspend fun saveAll() {
        logInfo2("saveAll()::START")
        // Edited sticky text is turned back into the text field, which is what gets serialized.
        cache.values.flatten().forEach {
            if (it.stickyString.isDirty()) {
                it.text = toStickyPy(it.stickyString)
                it.stickyString.resetDirty()
            }
        }
        val j = JSON.encodeToString(
            MapSerializer(String.serializer(), ListSerializer(Note.serializer())),
            cache
        )

        backingStore.writeText(j)
        // Records the store's own timestamp after the write, so this write doesn't make isStale
        // report the store as newer.
        lastRefresh = backingStore.lastModified()
        logInfo2("saveAll()::END")
    }

    private suspend fun refresh(store: BackingStore = backingStore) {
        mutex.withLock {
            // Waits inside the lock so that a pending save writes its edits before the reload
            // replaces the cache.
            awaitPendingSaves()

            logInfo2("refresh()::START")
            val backingStoreText = store.readText()
                .ifBlank { "{}" }

            cache = JSON.decodeFromString(
                MapSerializer(String.serializer(), ListSerializer(Note.serializer())),
                backingStoreText
            )

            logInfo2("cache.size = ${cache.size}")
            for ((group, notes) in cache) {
                for ((idx, note) in notes.withIndex()) {
                    note.setTransientFields(group, idx)
                }
            }

            // The store is switched only once it has been read, so one that can't be read is not kept.
            backingStore = store
            lastRefresh = backingStore.lastModified()
            logInfo2("refresh()::END")
        }
    }

    /**
     * Fills a note's group, position and parsed text from where it sits and from its text. It then
     * clears the dirty flag, so text that was only parsed is not converted again on the next save.
     */
    private fun Note.setTransientFields(group: String, idx: Int) {
        this.group = group
        this.idx = idx
        this.stickyString = fromStickyPy(text)
        this.textFieldValue = TextFieldValue(this.stickyString.annotatedString)
        this.stickyString.resetDirty()
    }

}
