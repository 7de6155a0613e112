/*
 * Holds one media item decoded from JSON, where Gson maps each PascalCase key onto a camelCase
 * property through @SerializedName. Nested objects and arrays (people, user data, image tags,
 * media streams and trailers) decode into their own DTO types, so one parse fills the whole tree.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson uses. Keys
 * missing from the JSON then keep these values: an absent MediaStreams stays an empty list and
 * IsFolder stays false. An explicit JSON null is still written as null.
 */
data class MediaItemDto(
    @SerializedName("Id") val id: String = "",
    @SerializedName("Name") val name: String = "",
    @SerializedName("Type") val type: String = "",
    @SerializedName("ProductionYear") val productionYear: Int? = null,
    @SerializedName("EndDate") val endDate: String? = null,
    @SerializedName("Overview") val overview: String? = null,
    @SerializedName("CommunityRating") val communityRating: Double? = null,
    @SerializedName("CriticRating") val criticRating: Double? = null,
    @SerializedName("OfficialRating") val officialRating: String? = null,
    @SerializedName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerializedName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    @SerializedName("IndexNumber") val indexNumber: Int? = null,
    @SerializedName("SeriesName") val seriesName: String? = null,
    @SerializedName("SeriesId") val seriesId: String? = null,
    @SerializedName("SeriesPrimaryImageTag") val seriesPrimaryImageTag: String? = null,
    @SerializedName("Artists") val artists: List<String>? = null,
    @SerializedName("AlbumArtist") val albumArtist: String? = null,
    @SerializedName("Genres") val genres: List<String>? = null,
    @SerializedName("People") val people: List<MediaPersonDto>? = null,
    @SerializedName("UserData") val userData: MediaUserDataDto? = null,
    @SerializedName("ImageTags") val imageTags: MediaImageTagsDto? = null,
    @SerializedName("BackdropImageTags") val backdropImageTags: List<String>? = null,
    @SerializedName("ChildCount") val childCount: Int? = null,
    @SerializedName("IsFolder") val isFolder: Boolean = false,
    @SerializedName("MediaStreams") val mediaStreams: List<MediaStreamDto> = emptyList(),
    @SerializedName("RemoteTrailers") val remoteTrailers: List<MediaUrlDto>? = null,
)
