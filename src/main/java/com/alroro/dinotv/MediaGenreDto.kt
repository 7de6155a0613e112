/*
 * Gson model of one genre; name and id default to empty strings.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaGenreDto(
    @SerializedName("Name") val name: String = "",
    @SerializedName("Id") val id: String = "",
)
