/*
 * Loads live channel lists, categories, stream URLs and short EPG listings, choosing per call
 * between an Xtream-style API and a downloaded M3U playlist based on the session type. The M3U
 * path downloads the playlist under a mutex and splits its text into tokens. It pairs each #EXTINF
 * with its URL, then publishes a snapshot plus id-keyed URL, guide-id and name maps under
 * playlistLock. clear() bumps a generation counter, so a parse that was running at that moment
 * does not publish its result. EPG lookups try the API's short EPG first for Xtream, then fall
 * back to an XMLTV guide matched by guide id or by normalized channel name.
 */
package com.alroro.dinotv

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.Reader
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Supplies IPTV data from either Xtream Codes or an M3U/M3U8 playlist.
 *
 * M3U additionally keeps each entry's playlist URL, plus any advertised XMLTV/EPG URL, in memory
 * for this process.
 */
object PlaylistRepository {
    private const val TAG = "DinoM3U"
    /**
     * Once this many entries have been imported, every further playlist entry is counted as
     * skipped instead of added.
     */
    internal const val MAX_CHANNELS = 100_000
    /**
     * If the buffered text grows past this many characters without a line break or a following
     * #EXTINF, the buffer is dropped and counted as one overlong, skipped token.
     */
    internal const val MAX_TOKEN_CHARS = 256 * 1024
    /**
     * Last published M3U parse. It is reused while the configured M3U URL still equals its
     * sourceUrl, and clear() sets it back to null.
     */
    @Volatile internal var snapshot: M3uSnapshot? = null

    internal val WHITESPACE_RUN = Regex("\\s+")
    private val GUIDE_ID_WHITESPACE = Regex("\\s+")
    /**
     * All three maps are keyed by stream_id. For M3U, ids are 1-based positions in import order.
     * The Xtream path fills only epgIds and names.
     */
    internal val urls = ConcurrentHashMap<Int, String>()
    internal val epgIds = ConcurrentHashMap<Int, String>()
    internal val names = ConcurrentHashMap<Int, String>()
    /**
     * Writers replace the three maps, snapshot and generation together while holding this lock.
     */
    internal val playlistLock = Any()
    /**
     * Serializes M3U downloads, so a concurrent caller waits and then usually gets the snapshot
     * the first caller just published.
     */
    internal val loadMutex = Mutex()
    /**
     * Read at the start of a parse and compared again before publishing. Any clear() in between
     * changes it and suppresses the publish.
     */
    @Volatile internal var generation = 0

    /**
     * A callTimeout of 0 removes OkHttp's whole-call limit, so a large playlist can keep
     * streaming. The 120-second read timeout still bounds a stall between reads.
     */
    internal val playlistDownloadClient: OkHttpClient by lazy {
        ApiClient.httpClient.newBuilder().callTimeout(0L, TimeUnit.SECONDS).readTimeout(120L, TimeUnit.SECONDS).build()
    }

    internal data class M3uSnapshot(
        val sourceUrl: String,
        val streams: List<LiveStream>,
        val categories: List<LiveCategory>,
        val discoveredXmlTvUrl: String
    )

    /**
     * Mutable counters incremented in place by the parser and tokenizer, then logged once per
     * parse.
     */
    internal data class ParseStats(
        var tokens: Int = 0,
        var extInf: Int = 0,
        var imported: Int = 0,
        var skipped: Int = 0,
        var recoveredInlineUrls: Int = 0,
        var overlongTokens: Int = 0
    )

    fun clear() = synchronized(playlistLock) {
        generation++
        urls.clear(); epgIds.clear(); names.clear(); snapshot = null
    }

    fun xmlTvUrl(context: Context): String {
        val explicit = Session.xmlTvUrl(context).trim()
        if (explicit.isNotBlank()) return explicit
        val discovered = snapshot?.discoveredXmlTvUrl.orEmpty()
        if (discovered.isNotBlank()) return discovered

        if (Session.type(context) == "xtream") {
            val server = Session.server(context).trim()
            if (server.isNotBlank()) {
                val base = if (server.endsWith('/')) server else "$server/"

                return base + "xmltv.php?username=" + Session.username(context) + "&password=" + Session.password(context)
            }
        }

        return ""
    }

    suspend fun categories(context: Context): List<LiveCategory> {
        // Any session type other than "xtream" is served from the parsed M3U playlist.
        if (Session.type(context) != "xtream") return loadM3u(context).categories
        val api = ApiClient.api(context)
        val user = Session.username(context)
        val pass = Session.password(context)

        return api.getLiveCategories(user, pass).map { it.normalized() }
    }

    suspend fun streams(context: Context): List<LiveStream> {
        if (Session.type(context) != "xtream") return loadM3u(context).streams
        val api = ApiClient.api(context)
        val user = Session.username(context)
        val pass = Session.password(context)

        // The guide ids and names are cached so a later XMLTV fallback can match this list's
        // streams.
        return api.getLiveStreams(user, pass).map { it.normalized() }.also(::cacheXtreamEpgKeys)
    }

    /**
     * Both maps are built outside the lock and then swapped in together. A duplicate stream_id
     * keeps the last stream's values.
     */
    private fun cacheXtreamEpgKeys(streams: List<LiveStream>) {
        val keys = HashMap<Int, String>(streams.size)
        val labels = HashMap<Int, String>(streams.size)

        for (stream in streams) {
            keys[stream.stream_id] = stream.epg_channel_id; labels[stream.stream_id] = stream.name
        }

        synchronized(playlistLock) { epgIds.clear(); epgIds.putAll(keys); names.clear(); names.putAll(labels) }
    }

    /**
     * Diagnostic only. It requests the first 16 KiB of the M3U URL with a Range header and logs
     * warnings for a non-success status, a suspicious content type or a missing #EXTM3U marker.
     */
    suspend fun probe(context: Context): Unit = withContext(Dispatchers.IO) {
        if (Session.type(context) == "xtream") return@withContext

        try {
            ApiClient.httpClient.newCall(Request.Builder().url(Session.m3uUrl(context).trim()).header("Range", "bytes=0-16383").header("Accept", "audio/x-mpegurl, application/x-mpegURL, text/plain, */*").build()).execute().use { response ->
                    if (!response.isSuccessful) { Log.w(TAG, "Playlist probe failed with HTTP ${response.code}"); return@withContext }
                    val type = response.header("Content-Type").orEmpty().lowercase(Locale.ROOT)
                    if (type.startsWith("image/") || type.startsWith("video/") || type == "application/json") {
                        Log.w(TAG, "Configured M3U URL returned an unexpected content type: ${response.header("Content-Type")}")
                    }

                    // The server may ignore the Range header, so readSample bounds how much is
                    // read regardless.
                    val firstBytes = readSample(response.body!!.byteStream())

                    // An empty sample produces no warning.
                    if (firstBytes.isNotEmpty() && !firstBytes.contains("#EXTM3U", true)) {
                        Log.w(TAG, "Configured M3U response did not begin with #EXTM3U")
                    }
                }
        } catch (ignored: Throwable) {
            // Diagnostic only; failures are ignored.
        }
    }

    /**
     * Reads 16 KiB chunks until end of stream or until the total reaches 256 KiB. Because the
     * check runs before each read, the result can exceed that cap by up to one buffer. A multibyte
     * character cut at the end decodes as a replacement character.
     */
    internal fun readSample(input: InputStream): String {
        val buffer = ByteArray(16 * 1024); val output = ByteArrayOutputStream(); var total = 0

        while (total < 256 * 1024) {
            val read = input.read(buffer)
            if (read < 0) break

            output.write(buffer, 0, read); total += read
        }

        return output.toString(Charsets.UTF_8.name())
    }

    suspend fun epg(context: Context, streamId: Int, limit: Int = 12): ShortEpgResponse {
        // For M3U, this makes sure a parse has filled epgIds and names before the XMLTV lookup
        // uses them.
        if (Session.type(context) != "xtream") { if (snapshot == null) loadM3u(context); return xmlTvEpg(context, streamId, limit) }

        // Any API failure becomes null here and falls through to the XMLTV guide.
        val primary = runCatching {
            val api = ApiClient.api(context); val user = Session.username(context); val pass = Session.password(context)

            api.getShortEpg(user, pass, streamId = streamId, limit = limit)
        }.getOrNull()
        val listings = primary?.epg_listings.orEmpty().map { it.copy(title = EpgUtils.decode(it.title), description = EpgUtils.decode(it.description)) }

        // An empty or failed API answer falls back to XMLTV, the same as a failure.
        if (listings.isNotEmpty()) return ShortEpgResponse(listings)

        return xmlTvEpg(context, streamId, limit)
    }

    /**
     * XMLTV failures are swallowed into an empty map, so this returns an empty response rather
     * than throwing.
     */
    private suspend fun xmlTvEpg(context: Context, streamId: Int, limit: Int): ShortEpgResponse {
        val guideId = epgIds[streamId].orEmpty(); val url = xmlTvUrl(context)

        if (url.isBlank()) return ShortEpgResponse()

        val programs = runCatching { XmlTvRepository.refreshAndLoad(context, url, false) }.getOrDefault(emptyMap())

        return withContext(Dispatchers.Default) {
            // Match by guide id first, then fall back to the channel name.
            val byGuideId = programs[normalizeGuideId(guideId)].orEmpty()
            val listings = byGuideId.ifEmpty {
                // Name fallback takes the first guide channel whose normalized key equals the
                // stream's normalized name. For example, "BBC One HD" and "bbc-one-hd" both become
                // "bbconehd".
                val wanted = normalizeName(names[streamId].orEmpty())
                if (wanted.isEmpty()) emptyList() else programs.entries.firstOrNull { normalizeName(it.key) == wanted }?.value.orEmpty()
            }
            ShortEpgResponse(listings.take(limit).map { ShortEpgListing(it.title, it.description, it.start, it.end, channel_id = it.channelId) })
        }
    }

    /**
     * Example: " BBC.One  UK " becomes "bbc.one uk". Punctuation is kept and whitespace runs
     * collapse to one space.
     */
    internal fun normalizeGuideId(value: String) = value.trim().lowercase(Locale.ROOT).replace(GUIDE_ID_WHITESPACE, " ")

    /**
     * Keeps only letters and digits, lowercased.
     */
    internal fun normalizeName(value: String) = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    fun streamUrlOrNull(context: Context, streamId: Int): String? {
        // The M3U branch only returns URLs captured during parsing. Other types build an Xtream
        // live path by concatenating the server, credentials, id and ".ts".
        if (Session.type(context) == "m3u") {
            return urls[streamId]?.trim()?.takeIf { it.isNotBlank() }
        }

        return ("${Session.server(context)}live/${Session.username(context)}/${Session.password(context)}/$streamId" + ".ts").trim().ifBlank { null }
    }

    fun streamUrl(context: Context, streamId: Int): String = streamUrlOrNull(context, streamId)
        ?: error("Stream URL unavailable for channel $streamId")

    private suspend fun loadM3uFromUrl(context: Context): M3uSnapshot = withContext(Dispatchers.IO) {
        loadMutex.withLock {
            val sourceUrl = Session.m3uUrl(context).trim()
            val cached = snapshot
            if (cached != null && cached.sourceUrl == sourceUrl) return@withLock cached

            // Captured before parsing, so the publish step can detect a clear() that happened
            // during the download.
            val startGeneration = generation
            val stats = ParseStats()
            val streams = ArrayList<LiveStream>()
            val categories = LinkedHashMap<String, LiveCategory>()
            val parsedUrls = HashMap<Int, String>()
            val parsedEpgIds = HashMap<Int, String>()
            val parsedNames = HashMap<Int, String>()
            var header = ""
            // The last #EXTINF seen that is still waiting for its URL line.
            var pendingExtInf: String? = null

            // Ids are streams.size + 1, so imported entries get consecutive ids and skipped ones
            // leave no gaps. The name is the text after the first comma, or the URL if that text
            // is blank. Categories get ids "1", "2", … in first-seen group order, and a missing
            // group-title becomes "Uncategorized".
            fun addEntry(extInf: String, rawUrl: String) {
                val url = cleanStreamUrl(rawUrl)
                if (streams.size >= MAX_CHANNELS || !isPlayableStreamUrl(url)) {
                    stats.skipped++
                    return
                }
                val id = streams.size + 1
                val name = extInf.substringAfter(',', "").trim().ifBlank { url }
                val group = attribute(extInf, "group-title").ifBlank { "Uncategorized" }
                val category = categories.getOrPut(group) {
                    LiveCategory(category_id = (categories.size + 1).toString(), category_name = group)
                }
                val guideId = attribute(extInf, "tvg-id")
                streams += LiveStream(stream_id = id, name = name, epg_channel_id = guideId, category_id = category.category_id)
                parsedUrls[id] = url; parsedEpgIds[id] = guideId; parsedNames[id] = name
                stats.imported++
            }

            val request = Request.Builder().url(sourceUrl).build()
            playlistDownloadClient.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Playlist download failed with HTTP ${response.code}" }
                response.body!!.charStream().use { reader ->
                    tokenizeM3u(reader, stats) { raw ->
                        val token = raw.trim()
                        if (token.isEmpty()) return@tokenizeM3u
                        stats.tokens++
                        when {
                            // Only the last #EXTM3U line is kept; its attributes feed XMLTV
                            // discovery.
                            token.startsWith("#EXTM3U", ignoreCase = true) -> header = token
                            token.startsWith("#EXTINF", ignoreCase = true) -> {
                                stats.extInf++
                                if (pendingExtInf != null) stats.skipped++
                                val inlineStart = findEmbeddedStreamUrlStart(token)
                                if (inlineStart >= 0) {
                                    stats.recoveredInlineUrls++
                                    addEntry(token.substring(0, inlineStart), token.substring(inlineStart))
                                    pendingExtInf = null
                                } else {
                                    pendingExtInf = token
                                }
                            }
                            // Other directives are ignored without resetting pendingExtInf, so
                            // lines such as #EXTGRP between an #EXTINF and its URL do not break
                            // the pairing.
                            token.startsWith("#") -> Unit
                            else -> {
                                val extInf = pendingExtInf
                                // A URL line with no waiting #EXTINF is counted as skipped.
                                if (extInf != null) addEntry(extInf, token) else stats.skipped++
                                pendingExtInf = null
                            }
                        }
                    }
                }
            }

            // The result is returned to this caller even when a clear() prevents it from being
            // published.
            val result = M3uSnapshot(sourceUrl, streams, categories.values.toList(), discoverXmlTvUrl(header, sourceUrl))
            Log.i(TAG, "Parsed M3U playlist: $stats")
            // A clear() during parsing makes this result stale, so it is not published.
            synchronized(playlistLock) {
                if (generation == startGeneration) {
                    urls.clear(); urls.putAll(parsedUrls)
                    epgIds.clear(); epgIds.putAll(parsedEpgIds)
                    names.clear(); names.putAll(parsedNames)
                    snapshot = result
                }
            }
            result
        }
    }

    // Splits the playlist into tokens ending at a line break or at an #EXTINF that starts mid-line.
    internal fun tokenizeM3u(reader: Reader, stats: ParseStats, emit: (String) -> Unit) {
        val chunk = CharArray(8192)
        val pending = StringBuilder(16 * 1024)

        // Emits every complete token in the buffer. The #EXTINF search starts at index 1, so a
        // token beginning with #EXTINF is not split at its own start. When the split is at an
        // #EXTINF, no characters are consumed beyond the token, so the next token starts with that
        // marker.
        fun drain(atEnd: Boolean) {
            while (true) {
                if (pending.isEmpty()) return
                val newline = indexOfNewline(pending)
                val nextExtInf = indexOfIgnoreCase(pending, "#EXTINF", 1)
                val end = when {
                    newline >= 0 && nextExtInf >= 0 -> minOf(newline, nextExtInf)
                    newline >= 0 -> newline
                    else -> nextExtInf
                }
                if (end < 0) break
                emit(pending.substring(0, end))
                var consumed = end
                if (newline == end) {
                    // CRLF is consumed as one break, and a lone CR or LF as one character. A CR at
                    // the end of a chunk and its LF in the next chunk yield an empty token, which
                    // the caller ignores.
                    consumed = if (end + 1 < pending.length && pending[end + 1] == '\n' && pending[end] == '\r') end + 2 else end + 1
                }
                pending.delete(0, consumed)
            }
            // Reached only when no break or #EXTINF remains in the buffer, so only an unterminated
            // partial token is dropped.
            if (pending.length > MAX_TOKEN_CHARS) {
                stats.overlongTokens++
                stats.skipped++
                pending.clear()
            } else if (atEnd) {
                emit(pending.toString())
                pending.clear()
            }
        }

        while (true) {
            val read = reader.read(chunk)
            if (read < 0) break
            pending.append(chunk, 0, read)
            drain(false)
        }
        // The final call emits any trailing text that has no line break after it.
        drain(true)
    }

    private fun indexOfNewline(value: CharSequence): Int {
        for (i in 0 until value.length) {
            if (value[i] == '\n' || value[i] == '\r') return i
        }
        return -1
    }

    /**
     * Case-insensitive search character by character. A negative startIndex is treated as 0, and a
     * needle longer than the text gives -1.
     */
    private fun indexOfIgnoreCase(value: CharSequence, needle: String, startIndex: Int): Int {
        if (needle.isEmpty() || value.length < needle.length) return -1
        val lastStart = value.length - needle.length
        var start = startIndex.coerceAtLeast(0)
        while (start <= lastStart) {
            var matched = 0
            while (matched < needle.length && value[start + matched].equals(needle[matched], ignoreCase = true)) matched++
            if (matched == needle.length) return start
            start++
        }
        return -1
    }

    // Finds a stream URL that follows the title on the same #EXTINF line.
    internal fun findEmbeddedStreamUrlStart(extInfToken: String): Int {
        // Only text after the first comma is searched, so URLs inside attributes are not taken.
        // The earliest scheme match wins.
        val comma = extInfToken.indexOf(',')
        if (comma < 0) return -1
        val titleStart = comma + 1
        if (titleStart >= extInfToken.length) return -1
        return arrayOf("http://", "https://", "rtmp://", "rtsp://", "udp://", "rtp://")
            .map { indexOfIgnoreCase(extInfToken, it, titleStart) }
            .filter { it >= 0 }
            .minOrNull() ?: -1
    }

    internal fun cleanStreamUrl(raw: String): String {
        val trimmed = raw.trim().trimStart(*charArrayOf('\uFEFF'))
        if (trimmed.isBlank()) return ""
        val start = listOf("http://", "https://", "rtmp://", "rtsp://", "udp://", "rtp://")
            .map { indexOfIgnoreCase(trimmed, it, 0) }
            .filter { it >= 0 }
            .minOrNull() ?: return ""
        return trimmed.substring(start).substringBefore('\u0000').trim().take(16384)
    }

    internal fun isPlayableStreamUrl(url: String): Boolean {
        // A blank URL, a NUL character or any scheme outside the six listed makes the entry
        // unplayable.
        if (url.isBlank() || url.contains('\u0000')) return false
        return url.startsWith("http://", true) || url.startsWith("https://", true) ||
            url.startsWith("rtmp://", true) || url.startsWith("rtsp://", true) ||
            url.startsWith("udp://", true) || url.startsWith("rtp://", true)
    }

    internal fun discoverXmlTvUrl(header: String, sourceUrl: String): String {
        // Header attributes are tried in this order, and only the first comma-separated value
        // counts. Only http or https URLs are accepted.
        val advertised = sequenceOf("x-tvg-url", "url-tvg", "tvg-url").map { attribute(header, it) }.firstOrNull { it.isNotBlank() }
        val candidate = advertised.orEmpty().substringBefore(',').trim()
        val parsed = candidate.toHttpUrlOrNull()
        if (parsed != null && (parsed.scheme == "http" || parsed.scheme == "https")) {
            Log.i(TAG, "Using XMLTV URL advertised by the playlist header")
            return candidate
        }
        val source = sourceUrl.toHttpUrlOrNull() ?: return ""
        if (source.scheme != "http" && source.scheme != "https") return ""
        if (!source.encodedPath.substringAfterLast('/').equals("get.php", ignoreCase = true)) return ""
        val derived = source.newBuilder()
            .removePathSegment(source.pathSize - 1)
            .addPathSegment("xmltv.php")
            .removeAllQueryParameters("type")
            .removeAllQueryParameters("output")
            .build()
            .toString()
        Log.i(TAG, "Derived XMLTV endpoint from the M3U get.php URL")
        return derived
    }

    // Reads `name=value` or `name="value"` from an #EXTM3U / #EXTINF line.
    internal fun attribute(line: String, name: String): String {
        // The name must start the line or follow whitespace and be directly followed by '='. So
        // "tvg-url" inside "x-tvg-url=" is rejected because a '-' precedes it, and the search
        // continues. A quoted value runs to the next quote or the end of the line; an unquoted
        // value stops at whitespace or a comma.
        var from = 0
        while (true) {
            from = indexOfIgnoreCase(line, name, from)
            if (from < 0) return ""
            val atWordStart = from == 0 || line[from - 1].isWhitespace()
            val afterName = from + name.length
            if (atWordStart && afterName < line.length && line[afterName] == '=') {
                val valueStart = afterName + 1
                if (valueStart < line.length && line[valueStart] == '"') {
                    val quoted = afterName + 2
                    val closing = line.indexOf('"', quoted)
                    return (if (closing >= 0) line.substring(quoted, closing) else line.substring(quoted)).trim()
                }
                var end = valueStart
                while (end < line.length && !line[end].isWhitespace() && line[end] != ',') end++
                return line.substring(valueStart, end).trim()
            }
            from++
        }
    }

}
