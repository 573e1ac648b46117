/*
 * Reads and writes the whole notes text in one piece and reports its last modification time, with
 * every call suspending and free to throw. STUB serves an empty JSON object, discards writes and
 * keeps a fixed timestamp.
 */
package org.taltaza.styncynotes.data

interface BackingStore {
    companion object {
        /**
         * Captured once when the companion is initialized, so STUB reports the same time on every
         * call.
         */
        private val LAST_MODIFIED = System.currentTimeMillis()
        val STUB = object : BackingStore {
            override suspend fun readText(): String = "{}"
            override suspend fun writeText(text: String) {}
            override suspend fun lastModified() = LAST_MODIFIED
        }
    }
    @Throws(Exception::class) suspend fun readText(): String
    @Throws(Exception::class) suspend fun writeText(text: String)
    @Throws(Exception::class) suspend fun lastModified(): Long
}
