/*
 * Stores the stream IDs for each of five fixed favourite folders in private SharedPreferences, one
 * string set per folder. Reads turn the stored strings back into ints and skip any that do not
 * parse. setMembership reads, changes and writes back a single ID, while setIds replaces the whole
 * set. Both writes are saved in the background through apply.
 */
package com.alroro.dinotv

import android.content.Context

object FavoriteCollectionsStore {
    private const val PREFS = "dino_tv_favorite_collections"
    val folders = listOf("News", "Sports", "Movies", "Kids", "Music")

    /**
     * Keys are lowercased, so "Sports" and "sports" share one stored set.
     */
    private fun key(folder: String) = "folder_${folder.lowercase()}"

    fun ids(context: Context, folder: String): Set<Int> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(key(folder), emptySet())
            .orEmpty()
            .mapNotNull(String::toIntOrNull)
            .toSet()

    fun setMembership(context: Context, folder: String, streamId: Int, enabled: Boolean) {
        val next = ids(context, folder).toMutableSet()
        // Adding an ID that is already there, or removing one that is absent, leaves the set
        // unchanged but still writes it.
        if (enabled) next.add(streamId) else next.remove(streamId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(key(folder), next.map(Int::toString).toSet())
            .apply()
    }

    /**
     * Checks each folder in the order declared, reading preferences once per folder; linkedSetOf
     * keeps that order.
     */
    fun foldersFor(context: Context, streamId: Int): Set<String> =
        folders.filterTo(linkedSetOf()) { ids(context, it).contains(streamId) }

    /**
     * Replaces the folder's whole set, and an empty set clears the folder.
     */
    fun setIds(context: Context, folder: String, streamIds: Set<Int>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(key(folder), streamIds.map(Int::toString).toSet())
            .apply()
    }
}
