/*
 * Keeps one last-watched channel in shared preferences. Each save overwrites the previous id, name
 * and timestamp, and clear removes them all.
 */
package com.alroro.dinotv

import android.content.Context

object ContinueWatchingStore {
    private const val PREFS = "dino_tv_continue_watching"
    private const val KEY_ID = "stream_id"
    private const val KEY_NAME = "stream_name"
    private const val KEY_TIME = "saved_at"

    data class Entry(val streamId: Int, val name: String, val savedAt: Long)

    fun save(context: Context, streamId: Int, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ID, streamId)
            .putString(KEY_NAME, name)
            .putLong(KEY_TIME, System.currentTimeMillis())
            .apply()
    }

    fun get(context: Context): Entry? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getInt(KEY_ID, -1)
        // A missing or non-positive id means nothing is saved, and a missing name reads as
        // "Channel".
        if (id <= 0) return null
        return Entry(id, prefs.getString(KEY_NAME, "Channel").orEmpty(), prefs.getLong(KEY_TIME, 0L))
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
