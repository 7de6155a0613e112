package com.alroro.dinotv

/**
 * Fields not supplied keep these defaults; Index falls back to -1.
 */
data class MediaStreamDto(
    val Type: String = "",
    val Language: String? = null,
    val DisplayTitle: String? = null,
    val DisplayLanguage: String? = null,
    val Index: Int = -1,
    val IsDefault: Boolean = false,
    val Codec: String? = null
)
