/*
 * Stores a list of integer stream ids as one comma-joined string in private shared preferences.
 * Reading splits the string and drops any piece that is not an integer. Adding rewrites the whole
 * list.
 */
package com.alroro.dinotv

import android.content.Context

/** Most-recently-watched stream ids, newest first, capped at [MAX] entries. */
object RecentStore {
    private const val PREFS = "dino_tv_recent"
    private const val KEY = "ids"
    private const val MAX = 20

    fun ids(context: Context): List<Int> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        // An empty stored value splits to a single blank piece, which is dropped, so the result is
        // an empty list.
        return raw.split(',').mapNotNull { it.toIntOrNull() }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    fun add(context: Context, streamId: Int) {
        val list = ids(context).toMutableList()
        // Removing the id first moves a repeat to the front instead of duplicating it. For
        // example, [5, 7] plus 7 gives [7, 5].
        list.remove(streamId)
        list.add(0, streamId)
        val trimmed = list.take(MAX)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, trimmed.joinToString(",")).apply()
    }
}
