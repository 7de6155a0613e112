package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

// Playback-info response: the available [MediaSources] and the [PlaySessionId].
data class MediaPlaybackInfoResponse(
    @SerializedName("MediaSources") val mediaSources: List<MediaPlaybackSource> = emptyList(),
    @SerializedName("PlaySessionId") val playSessionId: String? = null
)
