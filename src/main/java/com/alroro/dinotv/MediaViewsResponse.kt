package com.alroro.dinotv

/**
 * Missing fields give an empty item list and a zero count.
 */
data class MediaViewsResponse(
    val Items: List<MediaLibraryDto> = emptyList(),
    val TotalRecordCount: Int = 0
)
