/*
 * Stores the notes text in a user-chosen document, reading and writing it as UTF-8 through the
 * content resolver.
 */
package org.taltaza.styncynotes.data

import android.content.ContentResolver
import androidx.documentfile.provider.DocumentFile

data class ExternalFile(
    private val contentResolver: ContentResolver,
    private val docFile: DocumentFile,
) : BackingStore {
    override suspend fun readText(): String =
        contentResolver.openInputStream(docFile.uri)?.bufferedReader(Charsets.UTF_8).use { it?.readText() }!!
    override suspend fun writeText(text: String) {
        // Mode "wt" truncates before writing, so a shorter text leaves no trailing old content.
        contentResolver.openOutputStream(docFile.uri, "wt")?.bufferedWriter(Charsets.UTF_8).use { it?.write(text) }
    }
    override suspend fun lastModified(): Long = docFile.lastModified()
}
