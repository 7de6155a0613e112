/*
 * Loads live streams, and returns any thrown failure inside a Result.
 */
package com.alroro.dinotv

internal class StreamsLoader(private val activity: GuideActivity) {
    suspend fun load(): Result<List<LiveStream>> = runCatching {
        PlaylistRepository.streams(activity)
    }
}
