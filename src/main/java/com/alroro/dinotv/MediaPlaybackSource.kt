package com.alroro.dinotv

// One media source of a playback-info response.
data class MediaPlaybackSource(
    val Id: String = "",
    val Container: String? = null,
    val Name: String? = null,
    val SupportsDirectPlay: Boolean = false,
    val SupportsDirectStream: Boolean = false,
    val SupportsTranscoding: Boolean = false,
    val TranscodingUrl: String? = null
)
