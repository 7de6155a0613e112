/*
 * Gson wrapper for a genre list whose Items default to an empty list.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaGenresResponse(
    @SerializedName("Items") val items: List<MediaGenreDto> = emptyList(),
)
