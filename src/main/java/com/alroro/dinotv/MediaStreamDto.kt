/*
 * Gson maps the capitalized JSON keys onto these fields; built without them, Type is empty and
 * Index is -1.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaStreamDto(
    @SerializedName("Type") val type: String = "",
    @SerializedName("Language") val language: String? = null,
    @SerializedName("DisplayTitle") val displayTitle: String? = null,
    @SerializedName("DisplayLanguage") val displayLanguage: String? = null,
    @SerializedName("Index") val index: Int = -1,
    @SerializedName("IsDefault") val isDefault: Boolean = false,
    @SerializedName("Codec") val codec: String? = null
)
