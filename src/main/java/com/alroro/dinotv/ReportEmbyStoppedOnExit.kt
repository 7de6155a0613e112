/*
 * Reports the item's play session as stopped at the given position; a failure result is only
 * logged as a warning under the PlayerActivity tag.
 */
package com.alroro.dinotv

import android.util.Log

internal suspend fun reportEmbyStoppedOnExit(
    serverUrl: String,
    itemId: String,
    positionMs: Long,
    playSessionId: String,
    authToken: String
) {
    JellyfinEmbyRepository.reportPlaybackStopped(
        serverUrl = serverUrl,
        itemId = itemId,
        positionMs = positionMs,
        playSessionId = playSessionId,
        accessToken = authToken
    ).onFailure { Log.w("PlayerActivity", "Emby exit progress report failed", it) }
}
