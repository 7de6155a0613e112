package com.alroro.dinotv

import android.content.Context
import android.net.Uri
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun loadM3u(context: Context): PlaylistRepository.M3uSnapshot = withContext(Dispatchers.IO) {
    val requestedUrl = Session.m3uUrl(context).trim().let { raw ->
        when {
            raw.isBlank() -> ""
            raw.startsWith("file://", ignoreCase = true) ||
                raw.startsWith("http://", ignoreCase = true) ||
                raw.startsWith("https://", ignoreCase = true) -> raw
            else -> "http://$raw"
        }
    }

    // Fast path outside the lock; it runs before the blank check, so a cached snapshot whose
    // sourceUrl is empty is still returned.
    PlaylistRepository.snapshot?.takeIf { it.sourceUrl == requestedUrl }?.let { return@withContext it }
    if (requestedUrl.isBlank()) {
        // Without a configured URL an empty snapshot is returned instead of failing.
        android.util.Log.w("DinoM3U", "loadM3u: no M3U URL configured; returning empty snapshot")
        return@withContext PlaylistRepository.M3uSnapshot("", emptyList(), emptyList(), "")
    }

    PlaylistRepository.loadMutex.withLock {
        // Checked again inside the lock because another caller may have finished importing the
        // same URL while this one waited.
        PlaylistRepository.snapshot?.takeIf { it.sourceUrl == requestedUrl }?.let { return@withLock it }

        // Compared at publish time: if generation moved during parsing, the shared maps are left
        // alone, but this caller still gets the new snapshot.
        val importGeneration = PlaylistRepository.generation
        val startedAt = System.currentTimeMillis()
        val stats = PlaylistRepository.ParseStats()
        val parsedCategories = LinkedHashMap<String, String>()
        val parsedChannels = ArrayList<LiveStream>(4_096)
        val parsedUrls = HashMap<Int, String>()
        val parsedEpgIds = HashMap<Int, String>()
        val parsedNames = HashMap<Int, String>()
        var header = ""
        var pendingInfo: String? = null
        var nextNumber = 1

        // Category ids are the group name's hashCode. The LinkedHashMap keeps first-seen order,
        // which becomes the category list order. Two names with equal hash codes share one id.
        fun groupId(name: String): String = parsedCategories.getOrPut(name) {
            name.hashCode().toString()
        }

        fun addChannel(rawInfo: String, rawUrl: String) {
            // Once MAX_CHANNELS is reached, every later entry is only counted as skipped.
            if (parsedChannels.size >= PlaylistRepository.MAX_CHANNELS) {
                stats.skipped++
                return
            }
            val info = rawInfo.trim().take(PlaylistRepository.MAX_TOKEN_CHARS)
            val streamUrl = PlaylistRepository.cleanStreamUrl(rawUrl)
            if (!PlaylistRepository.isPlayableStreamUrl(streamUrl)) {
                stats.skipped++
                return
            }

            // The name is the text after the last comma of the info, with whitespace runs
            // collapsed. A blank name falls back to "Channel N", using the number this entry is
            // about to receive.
            val displayName = PlaylistRepository.WHITESPACE_RUN.replace(
                info.substringAfterLast(',').trim(),
                " "
            ).let { it.ifBlank { "Channel $nextNumber" } }
                .take(300)
            val group = PlaylistRepository.WHITESPACE_RUN.replace(
                PlaylistRepository.attribute(info, "group-title"),
                " "
            ).let { it.ifBlank { "Other" } }.take(200)
            val logo = PlaylistRepository.attribute(info, "tvg-logo")
                .take(2048)
            // tvg-id wins; channel-id is used only when tvg-id is blank.
            val epgId = PlaylistRepository.attribute(info, "tvg-id")
                .ifBlank { PlaylistRepository.attribute(info, "channel-id") }
                .take(500)

            // The id comes from the sequence number plus URL, masked to be non-negative. Zero is
            // replaced by the number, and a taken id is probed upward (42 taken, try 43) so ids
            // stay unique within one import.
            var id = ("$nextNumber|$streamUrl").hashCode() and Int.MAX_VALUE
            if (id == 0) id = nextNumber
            while (parsedUrls.containsKey(id)) id++

            parsedUrls[id] = streamUrl
            parsedEpgIds[id] = epgId
            parsedNames[id] = displayName
            parsedChannels += LiveStream(
                displayName,
                id,
                nextNumber++,
                logo,
                epgId,
                groupId(group)
            )
            // nextNumber advances only for added channels, so skipped entries leave no gaps in
            // numbering.
            stats.imported++
        }

        fun processToken(rawToken: String) {
            // Leading byte order marks are stripped so a BOM-prefixed first line is still
            // recognised as #EXTM3U.
            val token = rawToken.trim().trimStart(*charArrayOf('\uFEFF'))
            if (token.isBlank()) return
            stats.tokens++

            if (token.startsWith("#EXTM3U", ignoreCase = true)) {
                // Only the first header is kept; it is later searched for an XMLTV URL.
                if (header.isBlank()) {
                    header = token.take(PlaylistRepository.MAX_TOKEN_CHARS)
                }
            } else if (token.startsWith("#EXTINF", ignoreCase = true)) {
                // A new #EXTINF while one is still pending means the earlier entry never got a
                // URL, so it is counted as skipped and replaced.
                stats.extInf++
                if (pendingInfo != null) stats.skipped++

                // A URL on the #EXTINF line itself is added right away
                // instead of waiting for the next line.
                val embeddedAt = PlaylistRepository.findEmbeddedStreamUrlStart(token)
                if (embeddedAt >= 0) {
                    addChannel(
                        token.substring(0, embeddedAt).trimEnd(),
                        token.substring(embeddedAt)
                    )
                    stats.recoveredInlineUrls++
                    pendingInfo = null
                } else {
                    pendingInfo = token.take(PlaylistRepository.MAX_TOKEN_CHARS)
                }
            } else if (!token.startsWith("#")) {
                val info = pendingInfo
                if (info != null) {
                    pendingInfo = null
                    addChannel(info, token)
                } else {
                    stats.skipped++
                }
            }
        }

        if (requestedUrl.startsWith("file://", ignoreCase = true)) {
            // Local playlists are parsed straight from disk.
            val uri = Uri.parse(requestedUrl)
            // If Uri.parse yields no path, the scheme prefix is stripped from the raw string
            // instead.
            val path = uri.path ?: requestedUrl.removePrefix("file://")
            val file = java.io.File(path)
            if (!file.exists()) {
                throw IllegalStateException("The imported playlist file is missing. Re-import the .m3u file.")
            }
            file.bufferedReader(Charsets.UTF_8, bufferSize = 8 * 1024).use { reader ->
                PlaylistRepository.tokenizeM3u(reader, stats, ::processToken)
            }
        } else {
            val request = Request.Builder().url(requestedUrl).build()
            // The HTTP body is saved to a cache file first and then parsed
            // from that file; the file is deleted afterwards.
            val tempPlaylist = java.io.File.createTempFile("dino_m3u_", ".tmp", context.cacheDir)
            // The finally block deletes the temp file even when the download or the parse throws.
            try {
                PlaylistRepository.playlistDownloadClient
                    .newCall(request)
                    .let { FirebasePerfOkHttpClient.execute(it) }
                    .use { response ->
                        if (!response.isSuccessful) {
                            throw IllegalStateException("Playlist server returned ${response.code}")
                        }
                        val body = response.body
                            ?: throw IllegalStateException("Playlist server returned an empty response")

                        body.byteStream().use { input ->
                            java.io.FileOutputStream(tempPlaylist).use { output ->
                                input.copyTo(output, bufferSize = 64 * 1024)
                            }
                        }
                    }

                tempPlaylist.bufferedReader(Charsets.UTF_8, bufferSize = 8 * 1024).use { reader ->
                    PlaylistRepository.tokenizeM3u(reader, stats, ::processToken)
                }
            } finally {
                tempPlaylist.delete()
            }
        }

        // A trailing #EXTINF with no URL line after it counts as skipped.
        if (pendingInfo != null) stats.skipped++
        val categories = ArrayList<LiveCategory>(parsedCategories.size)
        for ((name, id) in parsedCategories) {
            categories += LiveCategory(id, name)
        }

        val xmltv = PlaylistRepository.discoverXmlTvUrl(header, requestedUrl)
        val newSnapshot = PlaylistRepository.M3uSnapshot(
            requestedUrl,
            parsedChannels,
            categories,
            xmltv
        )
        // All three maps are cleared and refilled together under playlistLock, so readers holding
        // that lock see one import's data rather than a mix.
        synchronized(PlaylistRepository.playlistLock) {
            if (importGeneration == PlaylistRepository.generation) {
                PlaylistRepository.urls.clear()
                PlaylistRepository.urls.putAll(parsedUrls)
                PlaylistRepository.epgIds.clear()
                PlaylistRepository.epgIds.putAll(parsedEpgIds)
                PlaylistRepository.names.clear()
                PlaylistRepository.names.putAll(parsedNames)
                PlaylistRepository.snapshot = newSnapshot
            }
        }

        android.util.Log.i(
            "DinoM3U",
            "Imported=${stats.imported}, skipped=${stats.skipped}, extinf=${stats.extInf}, " +
                "recoveredInline=${stats.recoveredInlineUrls}, overlong=${stats.overlongTokens}, " +
                "elapsedMs=${System.currentTimeMillis() - startedAt}"
        )
        // Returned to the caller even when the generation check blocked publishing.
        newSnapshot
    }
}
