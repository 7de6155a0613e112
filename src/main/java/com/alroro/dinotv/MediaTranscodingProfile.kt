/*
 * Gson model of a transcoding profile whose defaults ask for HLS streaming in a TS container with
 * H.264 video, AAC or MP3 audio and at most two audio channels.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaTranscodingProfile(
    @SerializedName("Container") val container: String = "ts",
    @SerializedName("Type") val type: String = "Video",
    @SerializedName("VideoCodec") val videoCodec: String = "h264",
    @SerializedName("AudioCodec") val audioCodec: String = "aac,mp3",
    @SerializedName("Protocol") val protocol: String = "hls",
    @SerializedName("Context") val context: String = "Streaming",
    @SerializedName("MaxAudioChannels") val maxAudioChannels: String = "2"
)
