package com.alroro.dinotv

import android.content.Context

/**
 * Resume-playback memory: where the user stopped in a movie/episode, so they
 * can pick up later.
 */
object VodProgressStore {

    private const val PREFS = "vod_progress"

    /** Last saved position in ms, or 0 if nothing worth resuming. */
    fun position(context: Context, key: String): Long {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("p_" + key, 0L)
    }

    /**
     * Saves the position. Clears the entry when the user is close
     * to the end — 95%+ watched counts as "finished".
     */
    fun save(context: Context, key: String, position: Long, duration: Long) {
        // A position of 10 s or less leaves any earlier saved value untouched.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // With a duration of zero or less, the entry is never cleared. For example, a 600000 ms
        // duration clears at 570000 ms and above.
        if (duration > 0 && position >= duration * 0.95) {
            editor.remove("p_" + key)
        } else if (position > 10_000) {
            // only remember if they got a meaningful way in
            editor.putLong("p_" + key, position)
        }
        editor.apply()
    }
}
