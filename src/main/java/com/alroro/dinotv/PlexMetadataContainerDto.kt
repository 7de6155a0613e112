package com.alroro.dinotv

/**
 * Counts default to 0 and Metadata to an empty list.
 */
data class PlexMetadataContainerDto(
    val totalSize: Int = 0,
    val size: Int = 0,
    val Metadata: List<PlexMetadataDto> = emptyList(),
)
