package com.alroro.dinotv

import kotlin.Pair

internal suspend fun MultiviewActivity.loadCatalog(): Pair<List<LiveCategory>, List<LiveStream>> {
    // The two loads run one after the other, not in parallel.
    val categories = PlaylistRepository.categories(this)
    val streams = PlaylistRepository.streams(this)
    return categories to streams
}
