package com.alroro.dinotv

/**
 * The defaults ask for h264 with AAC or MP3 in TS over HLS, up to two audio channels.
 */
data class MediaTranscodingProfile(
    val Container: String = "ts",
    val Type: String = "Video",
    val VideoCodec: String = "h264",
    val AudioCodec: String = "aac,mp3",
    val Protocol: String = "hls",
    val Context: String = "Streaming",
    val MaxAudioChannels: String = "2"
)
