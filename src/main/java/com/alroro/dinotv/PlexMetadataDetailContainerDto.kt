package com.alroro.dinotv

/**
 * Metadata is an empty list rather than null when not supplied.
 */
data class PlexMetadataDetailContainerDto(
    val Metadata: List<PlexMetadataDetailDto> = emptyList(),
)
