/*
 * Pairs an episode with its season label, as shown and tapped in EpisodeAdapter.
 */
package com.alroro.dinotv

data class EpisodeRow(
    val season: String,
    val episode: SeriesEpisode,
)
