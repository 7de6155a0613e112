package com.alroro.dinotv

/**
 * Fetches the short EPG for the stream once and shows its first listing,
 * provided the header focus has not changed in the meantime.
 */
internal class ShowChannelOnly(
    private val generation: Long,
    private val activity: GuideActivity,
    private val stream: LiveStream,
) {
    suspend fun show() {
        // A failed request or empty listings leaves item null, and nothing is shown.
        val item = runCatching {
            PlaylistRepository.epg(activity, stream.stream_id, 2)
        }.getOrNull()
            ?.epg_listings?.firstOrNull()
            ?.let {
                EpgEntry(
                    it.title,
                    it.description,
                    it.start,
                    it.end,
                    it.channel_id,
                )
            }
        // Checked after the fetch, so a late reply for an earlier focus never replaces what is now
        // shown.
        if (generation != activity.headerFocusGeneration) return
        if (item != null) activity.showProgram(stream, item)
    }
}
