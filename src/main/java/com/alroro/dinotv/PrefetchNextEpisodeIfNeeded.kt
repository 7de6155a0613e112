/*
 * Asks PlexRepository for the episode after currentIndex in the season, then stores that episode
 * and its playback info on the activity.
 */
package com.alroro.dinotv

internal suspend fun prefetchNextEpisodeIfNeeded(
    serverUrl: String,
    seasonRatingKey: String,
    currentIndex: Int,
    authToken: String,
    activity: PlayerActivity
) {
    val nextEp = PlexRepository.findNextEpisode(
        serverUrl,
        seasonRatingKey,
        currentIndex,
        authToken
    ).getOrNull() ?: return
    activity.nextEpisode = nextEp
    // nextEpisode stays set even if this fetch fails and leaves the playback info null.
    activity.nextEpisodePlaybackInfo = PlexRepository.fetchPlaybackInfo(
        serverUrl,
        nextEp.ratingKey,
        authToken
    ).getOrNull()
}
