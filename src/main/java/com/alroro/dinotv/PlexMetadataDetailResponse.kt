package com.alroro.dinotv

/**
 * MediaContainer defaults to an empty container, so it is never null.
 */
data class PlexMetadataDetailResponse(
    val MediaContainer: PlexMetadataDetailContainerDto = PlexMetadataDetailContainerDto(),
)
