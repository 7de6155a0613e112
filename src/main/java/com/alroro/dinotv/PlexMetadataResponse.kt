package com.alroro.dinotv

/**
 * Defaults to an empty container, so a response without one still yields a non-null
 * MediaContainer.
 */
data class PlexMetadataResponse(
    val MediaContainer: PlexMetadataContainerDto = PlexMetadataContainerDto()
)
