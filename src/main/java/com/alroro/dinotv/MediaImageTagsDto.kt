/*
 * Gson model of an item's image tags; primary defaults to null.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaImageTagsDto(
    @SerializedName("Primary") val primary: String? = null,
)
