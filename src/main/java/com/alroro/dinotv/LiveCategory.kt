package com.alroro.dinotv

/**
 * A live channel group. Field names follow Xtream's JSON.
 */
data class LiveCategory(
    val category_id: String,
    val category_name: String
)
