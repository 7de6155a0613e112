/*
 * Turns streams into guide rows in the same order, one per stream: each row takes the cache
 * snapshot's listings for its stream_id, or the shared placeholder list when the snapshot has
 * none.
 */
package com.alroro.dinotv

internal class GuideRowsBuilder(
    private val streams: List<LiveStream>,
    private val cacheSnapshot: HashMap<Int, List<EpgEntry>>,
    private val placeholder: List<EpgEntry>,
) {
    fun build(): List<GuideChannelUi> =
        streams.map { GuideChannelUi(it, cacheSnapshot[it.stream_id] ?: placeholder) }
}

internal fun buildRowsFromSnapshot(
    streams: List<LiveStream>,
    cacheSnapshot: HashMap<Int, List<EpgEntry>>,
    placeholder: List<EpgEntry>,
): List<GuideChannelUi> = GuideRowsBuilder(streams, cacheSnapshot, placeholder).build()
