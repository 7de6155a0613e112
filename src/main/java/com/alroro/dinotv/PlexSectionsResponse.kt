/*
 * Wraps a response body whose JSON key MediaContainer holds the container data.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexSectionsResponse(
    @SerializedName("MediaContainer") val mediaContainer: PlexMediaContainerDto = PlexMediaContainerDto(),
)
