/*
 * Holds one episode's data, with defaults for every field.
 */
package com.alroro.dinotv

data class SeriesEpisode(
    val id: String = "", val episode_num: Int = 0, val title: String = "",
    val container_extension: String = "mp4",
    val info: EpisodeInfo = EpisodeInfo()
)
