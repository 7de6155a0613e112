/*
 * Stores the set of favorite stream ids as strings in its own private preferences file, separate
 * from the ordering file. Reads parse each string and skip any that are not integers. Writes
 * replace the whole set using apply.
 */
package com.alroro.dinotv

import android.content.Context

object FavoritesStore {
    private const val PREFS = "dino_tv_favorites"
    private const val KEY = "ids"

    fun ids(context: Context): Set<Int> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, emptySet()).orEmpty()
        return raw.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun isFavorite(context: Context, streamId: Int): Boolean = ids(context).contains(streamId)

    /**
     * Flips streamId's membership in a fresh copy, saves it and returns the new state, so the
     * result is true when the id was just added.
     */
    fun toggle(context: Context, streamId: Int): Boolean {
        val next = ids(context).toMutableSet()
        val nowFavorite: Boolean
        if (next.contains(streamId)) {
            next.remove(streamId)
            nowFavorite = false
        } else {
            next.add(streamId)
            nowFavorite = true
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY, next.map { it.toString() }.toSet())
            .apply()
        return nowFavorite
    }

    fun setIds(context: Context, streamIds: Set<Int>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY, streamIds.map { it.toString() }.toSet())
            .apply()
    }
}
