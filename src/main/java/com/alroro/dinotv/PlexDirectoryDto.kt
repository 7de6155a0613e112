package com.alroro.dinotv

/** A library section or a genre: its key, title and, for sections, content type. */
data class PlexDirectoryDto(
    val key: String = "",
    val title: String = "",
    val type: String = "",
)
