/*
 * Holds one media-server metadata item as Gson reads it from JSON. Plain keys map to fields by
 * name, while the capitalized Genre, Director, Role and Media arrays map through SerializedName
 * into lists of tag, role and media objects.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can use. Any key missing from the JSON then keeps its default: empty strings for the ids
 * and title, zero for year, viewOffset and duration, null for the optional fields, and empty
 * lists.
 */
data class PlexMetadataDto(
    val ratingKey: String = "",
    val key: String = "",
    val type: String = "",
    val subtype: String? = null,
    val title: String = "",
    val titleSort: String? = null,
    val collectionMode: Int? = null,
    val year: Int = 0,
    val thumb: String? = null,
    val art: String? = null,
    val viewOffset: Long = 0,
    val viewCount: Int? = null,
    val duration: Long = 0,
    val grandparentTitle: String? = null,
    val grandparentRatingKey: String? = null,
    val grandparentThumb: String? = null,
    val grandparentArt: String? = null,
    val parentIndex: Int? = null,
    val parentRatingKey: String? = null,
    val index: Int? = null,
    val summary: String? = null,
    val leafCount: Int? = null,
    val viewedLeafCount: Int? = null,
    val childCount: Int? = null,
    val newEpisodeCount: Int? = null,
    val contentRating: String? = null,
    val originallyAvailableAt: String? = null,
    val rating: Double? = null,
    val audienceRating: Double? = null,
    @SerializedName("Genre") val genre: List<PlexTagDto> = emptyList(),
    @SerializedName("Director") val director: List<PlexTagDto> = emptyList(),
    @SerializedName("Role") val role: List<PlexRoleDto> = emptyList(),
    @SerializedName("Media") val media: List<PlexMediaDto> = emptyList()
)
