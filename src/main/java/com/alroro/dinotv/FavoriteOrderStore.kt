/*
 * Keeps a user-chosen order of favorite stream ids as one comma-joined string in private shared
 * preferences. Reads split that string and drop any piece that is not an integer, so missing or
 * malformed entries give no ids. Before each move, normalize reconciles the stored order with the
 * current favorite set. Every move then swaps neighbours and saves again, and all writes use
 * apply, so they are asynchronous.
 */
package com.alroro.dinotv

import android.content.Context

object FavoriteOrderStore {

    private const val PREFS = "dino_tv_favorite_order"
    private const val KEY_ORDER = "order"

    fun get(context: Context): MutableList<Int> {
        val saved = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ORDER, "")
            .orEmpty()

        return saved
            .split(",")
            .mapNotNull { it.toIntOrNull() }
            .toMutableList()
    }

    fun save(context: Context, ids: List<Int>) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ORDER, ids.joinToString(","))
            .apply()
    }

    /**
     * Keeps stored ids that are still favorites in their saved order, appends new favorites in
     * favoriteIds' iteration order, then saves the result.
     */
    fun normalize(
        context: Context,
        favoriteIds: Set<Int>
    ): MutableList<Int> {
        val current = get(context)
            .filter { it in favoriteIds }
            .toMutableList()

        favoriteIds.forEach { id ->
            if (id !in current) {
                current.add(id)
            }
        }

        save(context, current)
        return current
    }

    fun moveUp(context: Context, streamId: Int, favoriteIds: Set<Int>) {
        val ids = normalize(context, favoriteIds)
        val index = ids.indexOf(streamId)

        if (index > 0) {
            val item = ids.removeAt(index)
            ids.add(index - 1, item)
            save(context, ids)
        }
    }

    fun moveDown(context: Context, streamId: Int, favoriteIds: Set<Int>) {
        val ids = normalize(context, favoriteIds)
        val index = ids.indexOf(streamId)

        // Excludes -1 (id not found) and the last index; for [5, 7, 9], moving 7 gives index 1 and
        // the result [5, 9, 7].
        if (index in 0 until ids.lastIndex) {
            val item = ids.removeAt(index)
            ids.add(index + 1, item)
            save(context, ids)
        }
    }
}
