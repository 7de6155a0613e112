/*
 * Describes one series entry with its number, id, category id and descriptive text, and every
 * field has an empty or zero default.
 */
package com.alroro.dinotv

data class SeriesItem(
    val num: Int = 0,
    val name: String = "",
    val series_id: Int = 0,
    val cover: String = "",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val category_id: String = "",
    val backdrop_path: List<String> = emptyList()
)
