package com.alroro.dinotv

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale

object EpgCache {
    /**
     * A channel's XMLTV listings that overlap the local day [day] ("yyyyMMdd"), from the guide
     * XmlTvRepository keeps for the playlist's XMLTV URL, matched to the channel as xmlTvEpg does.
     */
    suspend fun loadXmltvEpg(context: Context, streamId: Int, day: String): List<EpgEntry> {
        val dayStart = runCatching { SimpleDateFormat("yyyyMMdd", Locale.US).parse(day)?.time }.getOrNull() ?: return emptyList()
        val dayEnd = dayStart + 24L * 60L * 60L * 1000L
        val guide = XmlTvRepository.refreshAndLoad(context, PlaylistRepository.xmlTvUrl(context), false)
        return xmlTvEpg(guide, context, PlaylistRepository.epgIds[streamId].orEmpty(), streamId, Int.MAX_VALUE).epg_listings
            .map { EpgEntry(it.title, it.description, it.start, it.end, it.channel_id) }
            .filter { (EpgUtils.parseDate(it.start)?.time ?: Long.MAX_VALUE) < dayEnd && (EpgUtils.parseDate(it.end)?.time ?: 0L) > dayStart }
    }
}
