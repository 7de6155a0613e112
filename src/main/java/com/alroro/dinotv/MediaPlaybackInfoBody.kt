package com.alroro.dinotv

// Request body asking for the playback info of one media item.
data class MediaPlaybackInfoBody(
    val UserId: String,
    val MaxStreamingBitrate: Long = 120_000_000L,
    val StartTimeTicks: Long = 0L,
    val AutoOpenLiveStream: Boolean = true,
    val DeviceProfile: MediaDeviceProfile = MediaDeviceProfile()
)
