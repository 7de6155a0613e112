/*
 * Resolves playback for the item at the resume position and copies the returned session id and
 * transcode URL onto the activity; a failed or null result changes nothing.
 */
package com.alroro.dinotv

internal suspend fun negotiateEmbyPlayback(
    serverUrl: String,
    itemId: String,
    userId: String,
    authToken: String,
    resumePositionMs: Long,
    activity: PlayerActivity
) {
    val result = JellyfinEmbyRepository.resolvePlayback(
        serverUrl = serverUrl,
        itemId = itemId,
        userId = userId,
        accessToken = authToken,
        startPositionMs = resumePositionMs
    ).getOrNull() ?: return
    // Blank session ids are skipped, so any earlier value on the activity is kept.
    result.playSessionId?.takeIf { it.isNotBlank() }?.let { activity.embyPlaySessionId = it }
    result.transcodeUrl?.let { activity.embyServerTranscodeUrl = it }
}
