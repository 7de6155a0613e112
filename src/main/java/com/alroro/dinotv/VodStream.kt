/*
 * Holds one video-on-demand entry; every field has a default, so a partial record still builds,
 * with stream_type falling back to "movie" and container_extension to "mp4".
 */
package com.alroro.dinotv

data class VodStream(
    val num: Int = 0,
    val name: String = "",
    val stream_type: String = "movie",
    val stream_id: Int = 0,
    val stream_icon: String = "",
    val rating: String = "",
    val rating_5based: Double = 0.0,
    val added: String = "",
    val category_id: String = "",
    val container_extension: String = "mp4",
    val plot: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val duration: String = ""
)
