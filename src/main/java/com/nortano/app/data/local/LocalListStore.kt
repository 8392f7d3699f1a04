/*
 * Keeps small JSON lists in SharedPreferences, with one preference file for each kind of list
 * chosen at construction. loadEntries picks the key and the Gson element type from the kind. It
 * returns an empty list when nothing is stored or parsing fails. saveList writes only the newest
 * tail of a list. upsertEntry combines both under the instance lock to replace a history entry by
 * key and move it to the end.
 */
package com.nortano.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.SavedItem

class LocalListStore<T : Any>(context: Context, val kind: Int) {

    /**
     * Any kind other than KIND_HISTORY or KIND_MY_LIST falls through to the downloads file.
     */
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        when (kind) {
            KIND_HISTORY -> "history"
            KIND_MY_LIST -> "my_list"
            else -> "downloads"
        },
        Context.MODE_PRIVATE
    )
    val gson = Gson()

    @Synchronized
    fun loadEntries(): List<T> {
        // History lists live under KEY_ENTRIES and every other kind under KEY_ITEMS, the same
        // split saveList writes with.
        val key = if (kind == KIND_HISTORY) KEY_ENTRIES else KEY_ITEMS
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Malformed JSON, or a null result from Gson, becomes an empty list rather than an
        // exception.
        val parsed = runCatching<List<T>?> {
            val token = if (kind == KIND_HISTORY) HistoryListToken().type else ItemListToken().type
            gson.fromJson(raw, token)
        }.getOrNull() ?: emptyList()
        return parsed
    }

    @Synchronized
    fun clearEntries() {
        prefs.edit { remove(KEY_ENTRIES) }
    }

    @Synchronized
    fun upsertEntry(entry: HistoryEntry) {
        // An entry with a blank subjectId or title is ignored and nothing is written.
        if (entry.subjectId.isBlank() || entry.title.isBlank()) return
        val existing = loadEntries()
        // Every loaded element is cast to HistoryEntry, so this method applies to a history store.
        val match = existing.firstOrNull { (it as HistoryEntry).key == entry.key } as HistoryEntry?
        val updated = entry.copy(
            posterUrl = entry.posterUrl ?: match?.posterUrl,
            year = entry.year ?: match?.year,
            genres = entry.genres.ifEmpty { match?.genres ?: emptyList() },
            updatedAtMs = System.currentTimeMillis()
        )
        // The newest entry goes last, so trimming keeps the most recent ones.
        saveList(existing.filterNot { (it as HistoryEntry).key == updated.key } + listOf(updated))
    }

    /** The download records saved under "records"; unreadable JSON gives an empty list. */
    fun readSafe(): List<DownloadRecord> = runCatching<List<DownloadRecord>?> {
        gson.fromJson(prefs.getString("records", null) ?: return emptyList(), DownloadRecordListToken().type)
    }.getOrNull() ?: emptyList()

    fun saveList(items: List<Any>) {
        when (kind) {
            KIND_HISTORY -> prefs.edit {
                // takeLast keeps the tail, so with 201 entries the first, oldest one is dropped.
                putString(KEY_ENTRIES, gson.toJson(items.takeLast(MAX_HISTORY_ENTRIES)))
            }
            else -> prefs.edit {
                putString(KEY_ITEMS, gson.toJson(items.takeLast(MAX_SAVED_ITEMS)))
            }
        }
    }

    /** One shared store of a kind. */
    class Slot<T : Any>(private val kind: Int) {
        @Volatile
        var instance: LocalListStore<T>? = null

        fun getInstance(context: Context): LocalListStore<T> =
            instance ?: synchronized(this) { instance ?: LocalListStore<T>(context, kind).also { instance = it } }

        fun open(context: Context) = getInstance(context)
        fun get(context: Context) = getInstance(context)
    }

    companion object {
        const val KIND_DOWNLOADS = 0
        const val KIND_HISTORY = 1
        const val KIND_MY_LIST = 2
        private const val KEY_ITEMS = "items"
        private const val KEY_ENTRIES = "entries"
        private const val MAX_HISTORY_ENTRIES = 200
        private const val MAX_SAVED_ITEMS = 300

        val downloads = Slot<Any>(KIND_DOWNLOADS)
        val history = Slot<HistoryEntry>(KIND_HISTORY)
        val myList = Slot<SavedItem>(KIND_MY_LIST)
        val savedItems get() = myList

        // Shared instances, one per kind of list.
        var downloadsInstance by downloads::instance
        var historyInstance by history::instance
        var myListInstance by myList::instance
    }
}
