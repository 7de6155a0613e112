/*
 * Holds get_short_epg's programme list, defaulting to empty.
 */
package com.alroro.dinotv

data class ShortEpgResponse(
    val epg_listings: List<ShortEpgListing> = emptyList()
)
