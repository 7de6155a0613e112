/*
 * Sends the item's current position and pause state for its play session to the server; a failure
 * result is logged as a warning and otherwise ignored.
 */
package com.alroro.dinotv

import android.util.Log

internal suspend fun reportEmbyProgress(
    serverUrl: String,
    itemId: String,
    positionMs: Long,
    isPaused: Boolean,
    playSessionId: String,
    authToken: String
) {
    JellyfinEmbyRepository.reportPlaybackProgress(
        serverUrl = serverUrl,
        itemId = itemId,
        positionMs = positionMs,
        isPaused = isPaused,
        playSessionId = playSessionId,
        accessToken = authToken
    ).onFailure { Log.w("PlayerActivity", "Emby progress report failed", it) }
}
