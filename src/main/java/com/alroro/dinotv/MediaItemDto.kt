package com.alroro.dinotv

/**
 * Every property has a default, so an instance can be built with no arguments. MediaStreams and
 * IsFolder are not nullable: when absent they become an empty list and false, so callers need no
 * null checks for them.
 */
data class MediaItemDto(
    val Id: String = "",
    val Name: String = "",
    val Type: String = "",
    val ProductionYear: Int? = null,
    val EndDate: String? = null,
    val Overview: String? = null,
    val CommunityRating: Double? = null,
    val CriticRating: Double? = null,
    val OfficialRating: String? = null,
    val RunTimeTicks: Long? = null,
    val ParentIndexNumber: Int? = null,
    val IndexNumber: Int? = null,
    val SeriesName: String? = null,
    val SeriesId: String? = null,
    val SeriesPrimaryImageTag: String? = null,
    val Artists: List<String>? = null,
    val AlbumArtist: String? = null,
    val Genres: List<String>? = null,
    val People: List<MediaPersonDto>? = null,
    val UserData: MediaUserDataDto? = null,
    val ImageTags: MediaImageTagsDto? = null,
    val BackdropImageTags: List<String>? = null,
    val ChildCount: Int? = null,
    val IsFolder: Boolean = false,
    val MediaStreams: List<MediaStreamDto> = emptyList(),
    val RemoteTrailers: List<MediaUrlDto>? = null,
)
