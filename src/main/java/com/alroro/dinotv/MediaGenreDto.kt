package com.alroro.dinotv

/**
 * Both fields default to empty strings, never null.
 */
data class MediaGenreDto(
    val Name: String = "",
    val Id: String = "",
)
