/*
 * Groups a series' seasons, its details and its episode lists keyed by string.
 */
package com.alroro.dinotv

data class SeriesInfoResponse(
    val seasons: List<Any> = emptyList(),
    val info: SeriesInfo = SeriesInfo(),
    val episodes: Map<String, List<SeriesEpisode>> = emptyMap()
)
