package com.alroro.dinotv

/**
 * A live channel, from Xtream (XtreamLiveStreamRaw.normalized) or an M3U playlist. Field names
 * follow Xtream's JSON; every field has a default.
 */
data class LiveStream(
    val name: String = "",
    val stream_id: Int = 0,
    val num: Int = 0,
    val stream_icon: String = "",
    val epg_channel_id: String = "",
    val category_id: String = ""
)
