/*
 * Builds a repository over a fake store and prints what getAll returns.
 */
@file:JvmName("NotesRepositoryKt")

package org.taltaza.styncynotes.data

internal const val INIT = -1L

suspend fun main() {

    val repository = NotesRepository(FakeBackingStore())
    val map = repository.getAll()
    print(map)
}
