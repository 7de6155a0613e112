/*
 * Fetches the current item and, only when its type is "Episode" and it has a series id, stores the
 * series' next episode on the activity.
 */
package com.alroro.dinotv

internal suspend fun prefetchNextEmbyEpisodeIfNeeded(
    serverUrl: String,
    userId: String,
    itemId: String,
    authToken: String,
    activity: PlayerActivity
) {
    val currentItem = JellyfinEmbyRepository.fetchItemDetail(serverUrl, userId, itemId, authToken).getOrNull() ?: return
    if (currentItem.type != "Episode") return
    val seriesId = currentItem.seriesId ?: return
    // A failed lookup stores null and clears any earlier prefetched episode.
    activity.nextEmbyEpisode = JellyfinEmbyRepository.findNextEpisode(serverUrl, userId, seriesId, itemId, authToken).getOrNull()
}
