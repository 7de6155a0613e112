package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

/** What the player can play as-is, and the HLS transcode it asks for otherwise. */
data class MediaDeviceProfile(
    @SerializedName("DirectPlayProfiles") val directPlayProfiles: List<MediaDirectPlayProfile> =
        listOf(MediaDirectPlayProfile("mp4,m4v,mkv,webm,mov,ts")),
    @SerializedName("TranscodingProfiles") val transcodingProfiles: List<MediaTranscodingProfile> =
        listOf(MediaTranscodingProfile()),
)
