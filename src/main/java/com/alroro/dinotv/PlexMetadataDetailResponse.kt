/*
 * Maps a reply's top-level MediaContainer JSON object, which defaults to an empty container.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMetadataDetailResponse(
    @SerializedName("MediaContainer") val mediaContainer: PlexMetadataDetailContainerDto = PlexMetadataDetailContainerDto(),
)
