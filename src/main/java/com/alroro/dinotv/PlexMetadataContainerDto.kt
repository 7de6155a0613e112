/*
 * A page of metadata read from the "Metadata" key, with total and page counts.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMetadataContainerDto(
    val totalSize: Int = 0,
    val size: Int = 0,
    @SerializedName("Metadata") val metadata: List<PlexMetadataDto> = emptyList(),
)
