package com.alroro.dinotv

// Playback progress report for one media item.
data class MediaPlaybackProgressInfo(
    val ItemId: String,
    val PositionTicks: Long,
    val IsPaused: Boolean = false,
    val PlayMethod: String = "DirectPlay",
    val CanSeek: Boolean = true,
    val MediaSourceId: String? = null,
    val PlaySessionId: String? = null
)
