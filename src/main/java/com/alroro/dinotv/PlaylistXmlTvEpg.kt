package com.alroro.dinotv

import android.content.Context

// Guide lookup: the channel's tvg-id first (exact, then normalized), then the channel name.
suspend fun xmlTvEpg(
    guide: Map<String, List<EpgEntry>>,
    context: Context,
    channelId: String,
    streamId: Int,
    limit: Int
): ShortEpgResponse {
    // Without a guide there is nothing to match against the id index.
    val byNormalizedChannelId = if (guide.isEmpty()) emptyMap() else XmlTvRepository.lastIdIndex()
    val guideIds = PlaylistRepository.epgIds.values.filter { it.isNotBlank() }.toSet()
    EpgDiagnostics.recordMatching(
        context,
        guideIds.size,
        guideIds.count {
            // Counts playlist ids the lookup below would resolve, for diagnostics only.
            it in guide || PlaylistRepository.normalizeGuideId(it) in byNormalizedChannelId
        }
    )
    // Tries the tvg-id exactly, then normalized. Only if that fails is the channel name mapped to
    // a guide id and looked up the same way. No match gives an empty list.
    val entries = (channelId.takeIf { it.isNotBlank() }?.let { guide[it] ?: byNormalizedChannelId[PlaylistRepository.normalizeGuideId(it)] }
        ?: PlaylistRepository.normalizeName(PlaylistRepository.names[streamId] ?: "")
            .takeIf { it.isNotEmpty() }?.let { key -> XmlTvRepository.lastNameIndex()[key] }
            ?.let { guide[it] ?: byNormalizedChannelId[PlaylistRepository.normalizeGuideId(it)] }
        ?: emptyList())
        .take(limit)
        .map { ShortEpgListing(it.title, it.description, it.start, it.end, channel_id = it.channelId) }
    return ShortEpgResponse(entries)
}
