package com.alroro.dinotv

/**
 * Items defaults to an empty list when not given.
 */
data class MediaGenresResponse(
    val Items: List<MediaGenreDto> = emptyList(),
)
