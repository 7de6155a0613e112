package com.alroro.dinotv

/**
 * Part defaults to an empty list; stream fields stay null.
 */
data class PlexMediaDto(
    val videoResolution: String? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val audioChannels: Int? = null,
    val Part: List<PlexPartDto> = emptyList(),
)
