package com.alroro.dinotv

/**
 * Codec fields left null mean no codec value is given for this profile; Type is "Video" unless
 * set.
 */
data class MediaDirectPlayProfile(
    val Container: String,
    val Type: String = "Video",
    val VideoCodec: String? = null,
    val AudioCodec: String? = null,
)
