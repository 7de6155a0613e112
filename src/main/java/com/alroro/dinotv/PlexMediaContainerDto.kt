/*
 * Wraps a response whose entries come from the JSON "Directory" key.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexMediaContainerDto(
    @SerializedName("Directory") val directory: List<PlexDirectoryDto> = emptyList(),
)
