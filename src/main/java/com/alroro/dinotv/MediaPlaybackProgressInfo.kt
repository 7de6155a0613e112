package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

// Playback progress report for one media item.
data class MediaPlaybackProgressInfo(
    @SerializedName("ItemId") val itemId: String,
    @SerializedName("PositionTicks") val positionTicks: Long,
    @SerializedName("IsPaused") val isPaused: Boolean = false,
    @SerializedName("PlayMethod") val playMethod: String = "DirectPlay",
    @SerializedName("CanSeek") val canSeek: Boolean = true,
    @SerializedName("MediaSourceId") val mediaSourceId: String? = null,
    @SerializedName("PlaySessionId") val playSessionId: String? = null
)
