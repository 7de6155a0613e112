/*
 * Turns a live-stream record whose fields all arrive as optional strings into a LiveStream with
 * trimmed text and integer ids, using defaults where values are missing or unparsable.
 */
package com.alroro.dinotv

/**
 * Xtream live stream decoded into loosely-typed strings and normalized into our typed
 * internal [LiveStream] model.
 */
data class XtreamLiveStreamRaw(
    val name: String? = null,
    val stream_id: String? = null,
    val num: String? = null,
    val stream_icon: String? = null,
    val epg_channel_id: String? = null,
    val category_id: String? = null
) {
    fun normalized(): LiveStream {
        // A missing or non-numeric id, such as "12a", becomes 0.
        val sid = stream_id?.trim()?.toIntOrNull() ?: 0
        // A blank name gets a label built from the id, so id 7 gives "Channel 7".
        val cleanName = name?.trim().orEmpty().ifBlank {
            if (sid > 0) "Channel $sid" else "Channel"
        }
        val cleanNum = num?.trim()?.toIntOrNull() ?: 0
        val cleanIcon = stream_icon?.trim().orEmpty()
        val cleanEpg = epg_channel_id?.trim().orEmpty()
        val cleanCat = category_id?.trim().orEmpty()

        return LiveStream(
            name = cleanName,
            stream_id = sid,
            num = cleanNum,
            stream_icon = cleanIcon,
            epg_channel_id = cleanEpg,
            category_id = cleanCat
        )
    }
}
