/*
 * One media version's resolution, codecs and channel count, with parts read from the JSON "Part"
 * key.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMediaDto(
    val videoResolution: String? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val audioChannels: Int? = null,
    @SerializedName("Part") val part: List<PlexPartDto> = emptyList(),
)
