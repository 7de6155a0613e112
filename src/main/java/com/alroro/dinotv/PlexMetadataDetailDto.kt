package com.alroro.dinotv

/**
 * Every field has a default, so an absent value reads as empty, zero or null.
 */
data class PlexMetadataDetailDto(
    val ratingKey: String = "",
    val type: String = "",
    val title: String = "",
    val viewOffset: Long = 0,
    val duration: Long = 0,
    val parentRatingKey: String? = null,
    val index: Int? = null,
    val Media: List<PlexMediaDto> = emptyList(),
    val Marker: List<PlexMarkerDto> = emptyList(),
)
