package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

// Request body asking for the playback info of one media item.
data class MediaPlaybackInfoBody(
    @SerializedName("UserId") val userId: String,
    @SerializedName("MaxStreamingBitrate") val maxStreamingBitrate: Long = 120_000_000L,
    @SerializedName("StartTimeTicks") val startTimeTicks: Long = 0L,
    @SerializedName("AutoOpenLiveStream") val autoOpenLiveStream: Boolean = true,
    @SerializedName("DeviceProfile") val deviceProfile: MediaDeviceProfile = MediaDeviceProfile()
)
