package com.alroro.dinotv

/** One address a Plex server can be reached at. */
data class PlexConnectionDto(
    val uri: String = "",
    val local: Boolean = false,
    val relay: Boolean = false,
)
