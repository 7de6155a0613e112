/*
 * Describes one direct-play entry with capitalized Gson keys; type defaults to Video, codecs to
 * null.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaDirectPlayProfile(
    @SerializedName("Container") val container: String,
    @SerializedName("Type") val type: String = "Video",
    @SerializedName("VideoCodec") val videoCodec: String? = null,
    @SerializedName("AudioCodec") val audioCodec: String? = null,
)
