/*
 * Wraps the detailed metadata entries read from the JSON "Metadata" key, which stay empty when
 * absent.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMetadataDetailContainerDto(
    @SerializedName("Metadata") val metadata: List<PlexMetadataDetailDto> = emptyList(),
)
