package com.alroro.dinotv

/**
 * One programme from Xtream's get_short_epg, where title and description arrive Base64-encoded.
 * The timestamps are epoch seconds as strings; every field defaults to empty.
 */
data class ShortEpgListing(
    val title: String = "",
    val description: String = "",
    val start: String = "",
    val end: String = "",
    val start_timestamp: String = "",
    val stop_timestamp: String = "",
    val channel_id: String = ""
)
