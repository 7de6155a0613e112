/*
 * Gson model for a metadata response wrapping one media container.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMetadataResponse(
    @SerializedName("MediaContainer") val mediaContainer: PlexMetadataContainerDto = PlexMetadataContainerDto()
)
