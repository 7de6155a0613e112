/*
 * Reports to the server that the item's play session started at the given position; a failure
 * result is only logged as a warning under the PlayerActivity tag.
 */
package com.alroro.dinotv

import android.util.Log

internal suspend fun reportEmbyPlaybackStart(
    serverUrl: String,
    itemId: String,
    positionMs: Long,
    playSessionId: String,
    authToken: String
) {
    JellyfinEmbyRepository.reportPlaybackStart(
        serverUrl = serverUrl,
        itemId = itemId,
        positionMs = positionMs,
        playSessionId = playSessionId,
        accessToken = authToken
    ).onFailure { Log.w("PlayerActivity", "Emby playback start report failed", it) }
}
