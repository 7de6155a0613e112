package com.alroro.dinotv

/**
 * Defaults to an empty container, so MediaContainer is never null.
 */
data class PlexPrefsResponse(
    val MediaContainer: PlexPrefsContainerDto = PlexPrefsContainerDto()
)
