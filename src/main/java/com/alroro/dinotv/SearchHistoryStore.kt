/*
 * Stores past queries as one newline-joined string in private shared preferences. Reading trims
 * each line and skips blank ones. Each add reads, reorders and rewrites the whole list.
 */
package com.alroro.dinotv

import android.content.Context

/** Device-local history of submitted search queries, newest first, capped at [MAX] entries. */
object SearchHistoryStore {
    private const val PREFS = "dino_global_search"
    private const val KEY = "history"
    private const val MAX = 10

    fun entries(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "")
            .orEmpty()
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotBlank() }

    fun add(context: Context, query: String) {
        val clean = query.trim()
        // Trimmed queries shorter than two characters are ignored.
        if (clean.length < 2) return
        // Earlier entries that differ only in letter case are dropped, and the newest spelling is
        // kept. For example, adding "news" to ["News", "Sport"] gives ["news", "Sport"].
        val next = entries(context)
            .filterNot { it.equals(clean, ignoreCase = true) }
            .toMutableList()
            .apply { add(0, clean) }
            .take(MAX)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, next.joinToString("\n"))
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
