package com.alroro.dinotv

/**
 * When absent, Items defaults to an empty list and TotalRecordCount to zero.
 */
data class MediaItemsResponse(
    val Items: List<MediaItemDto> = emptyList(),
    val TotalRecordCount: Int = 0,
)
