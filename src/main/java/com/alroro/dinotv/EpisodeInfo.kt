/*
 * Holds per-episode details; each field defaults to an empty string when not given.
 */
package com.alroro.dinotv

data class EpisodeInfo(
    val movie_image: String = "",
    val plot: String = "",
    val duration: String = "",
    val rating: String = "",
    val releasedate: String = ""
)
