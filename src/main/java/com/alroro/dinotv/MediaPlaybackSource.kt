package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

// One media source of a playback-info response.
data class MediaPlaybackSource(
    @SerializedName("Id") val id: String = "",
    @SerializedName("Container") val container: String? = null,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("SupportsDirectPlay") val supportsDirectPlay: Boolean = false,
    @SerializedName("SupportsDirectStream") val supportsDirectStream: Boolean = false,
    @SerializedName("SupportsTranscoding") val supportsTranscoding: Boolean = false,
    @SerializedName("TranscodingUrl") val transcodingUrl: String? = null
)
