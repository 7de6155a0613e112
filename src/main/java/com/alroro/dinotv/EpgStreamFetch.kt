/*
 * Fetches one stream's short EPG and builds its program list from the listings and windowStart.
 */
package com.alroro.dinotv

suspend fun GuideActivity.loadEpgForStream(
    streamId: Int,
    windowStart: Long
): Pair<Int, List<EpgEntry>?> {
    val programs = try {
        val response = PlaylistRepository.epg(this@loadEpgForStream, streamId, 32)
        buildProgramsFromShortEpg(response.epg_listings, windowStart)
    } catch (_: Exception) {
        null
    }
    return streamId to programs
}
