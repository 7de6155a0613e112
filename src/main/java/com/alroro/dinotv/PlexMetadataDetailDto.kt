/*
 * Holds one Plex metadata item as Gson decodes it; because every property has a default, JSON
 * fields that are absent keep these empty, zero or null values.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMetadataDetailDto(
    val ratingKey: String = "",
    val type: String = "",
    val title: String = "",
    val viewOffset: Long = 0,
    val duration: Long = 0,
    val parentRatingKey: String? = null,
    val index: Int? = null,
    @SerializedName("Media") val media: List<PlexMediaDto> = emptyList(),
    @SerializedName("Marker") val marker: List<PlexMarkerDto> = emptyList(),
)
