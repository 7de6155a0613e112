package com.alroro.dinotv

// Playback-info response: the available [MediaSources] and the [PlaySessionId].
data class MediaPlaybackInfoResponse(
    val MediaSources: List<MediaPlaybackSource> = emptyList(),
    val PlaySessionId: String? = null
)
