/*
 * Serves a fixed sample notes document: a JSON object keyed by group name, each holding an array
 * of notes with position, size, lowercase color name, title and text. Reads always return the same
 * string, the modification time is always 0, and every write throws, so it suits read-only
 * previews.
 */
package org.taltaza.styncynotes.data

class FakeBackingStore: BackingStore {
    companion object {
        private const val JSON_AS_STRING = """{
    "General": [
        {
            "x": 1272,
            "y": 367,
            "height": 337,
            "width": 505,
            "color": "blue",
            "title": "Household ToDo",
            "text": ""
        },
        {
            "x": 92,
            "y": 497,
            "height": 338,
            "width": 432,
            "color": "orange",
            "title": "Immediate Attention",
            "text": ""
        },
        {
            "x": 634,
            "y": 569,
            "height": 360,
            "width": 423,
            "color": "red",
            "title": "Today",
            "text": ""
        }
    ],
    "Development": [
        {
            "x": 1184,
            "y": 170,
            "height": 492,
            "width": 524,
            "color": "blue",
            "title": "RecollDroid Development",
            "text": ""
        }
    ]
}"""
    }
    override suspend fun readText(): String = JSON_AS_STRING
    /**
     * Unlike BackingStore.STUB, which silently drops writes, this store makes any write fail.
     */
    override suspend fun writeText(text: String) = throw Exception("Writing to fake backing store is unsupported.")
    override suspend fun lastModified(): Long = 0
}
