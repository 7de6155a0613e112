/*
 * Holds a series' descriptive text and backdrop list, and every field defaults to empty so it
 * builds with no arguments.
 */
package com.alroro.dinotv

data class SeriesInfo(
    val name: String = "",
    val cover: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val backdrop_path: List<String> = emptyList()
)
