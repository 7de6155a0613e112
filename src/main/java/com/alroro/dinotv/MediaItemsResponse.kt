/*
 * Wraps a list of decoded items with the server's TotalRecordCount, each defaulting when absent.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaItemsResponse(
    @SerializedName("Items") val items: List<MediaItemDto> = emptyList(),
    @SerializedName("TotalRecordCount") val totalRecordCount: Int = 0,
)
