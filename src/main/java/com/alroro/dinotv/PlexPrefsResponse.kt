/*
 * Gson model for a preferences response wrapping its settings container.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexPrefsResponse(
    @SerializedName("MediaContainer") val mediaContainer: PlexPrefsContainerDto = PlexPrefsContainerDto()
)
