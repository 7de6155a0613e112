/*
 * Keeps one account token in private shared preferences under a fixed key; saveToken, token and
 * clear all work on that same entry, and apply writes it asynchronously.
 */
package com.alroro.dinotv

import android.content.Context

// Stores the Plex account token.
object PlexAccountStore {
    private const val PREFS = "dino_tv_plex_account"
    private const val KEY_TOKEN = "master_token"

    fun saveToken(context: Context, token: String) {
        // A blank token is ignored, so any saved token stays; only clear removes it.
        if (token.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun token(context: Context): String? = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_TOKEN, null)
        ?.takeIf { it.isNotBlank() }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
    }
}
