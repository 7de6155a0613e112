/*
 * Gson-mapped pair of an optional URL and its optional display name.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaUrlDto(
    @SerializedName("Url") val url: String? = null,
    @SerializedName("Name") val name: String? = null
)
