/*
 * Gson-mapped page of MediaLibraryDto items plus the server-reported total record count.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaViewsResponse(
    @SerializedName("Items") val items: List<MediaLibraryDto> = emptyList(),
    @SerializedName("TotalRecordCount") val totalRecordCount: Int = 0
)
