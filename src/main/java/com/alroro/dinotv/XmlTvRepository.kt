/*
 * Downloads an XMLTV programme guide, keeps one disk copy per active provider profile and URL, and
 * parses it into per-channel programme lists plus two lookup indexes. refreshAndLoad is the entry
 * point: under a mutex it decides whether the disk copy is missing, empty or older than twelve
 * hours. If so, downloadXmlTv sends a conditional HTTP request using validators kept in
 * SharedPreferences, and saveSuccessfulResponse writes the body. The file is then parsed unless
 * the in-memory result already matches the same scope and file timestamp. The parsed maps live in
 * volatile fields that lastNameIndex and lastIdIndex expose, and that resetMemory and clear empty.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.SharedPreferences
import android.util.Xml
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser

object XmlTvRepository {
    /**
     * byId maps each raw channel id to its entries sorted by start, nameToId maps normalized
     * display names that point to exactly one id, and idIndex holds the same lists keyed by
     * normalizeGuideId.
     */
    private data class ParsedGuide(
        val byId: Map<String, List<EpgEntry>>,
        val nameToId: Map<String, String>,
        val idIndex: Map<String, List<EpgEntry>>
    )
    /**
     * Twelve hours, 43,200,000 ms; a disk copy older than this is downloaded again.
     */
    private const val MAX_CACHE_AGE_MS = 12L * 60L * 60L * 1000L
    /**
     * Only one refreshAndLoad body runs at a time, so downloads, the temp-file rename and the
     * memory-field updates for a cache file do not interleave.
     */
    private val loadMutex = Mutex()
    /**
     * memoryScope and memoryFileStamp record which scoped URL and file modification time the
     * memory maps came from; "" and -1 mean nothing is loaded.
     */
    @Volatile private var memoryScope: String = ""
    @Volatile private var memoryFileStamp: Long = -1L
    @Volatile private var memoryGuide: Map<String, List<EpgEntry>> = emptyMap()
    @Volatile private var memoryNameIndex: Map<String, String> = emptyMap()
    @Volatile private var memoryIdIndex: Map<String, List<EpgEntry>> = emptyMap()

    /**
     * Returns whatever the last successful load stored, without loading; empty before any load or
     * after a reset.
     */
    fun lastNameIndex(): Map<String, String> = memoryNameIndex
    fun lastIdIndex(): Map<String, List<EpgEntry>> = memoryIdIndex
    /**
     * Only the memory state is dropped; disk files and HTTP validators stay, so the next
     * refreshAndLoad parses the disk copy again.
     */
    fun resetMemory() {
        memoryScope = ""
        memoryFileStamp = -1L
        memoryGuide = emptyMap()
        memoryNameIndex = emptyMap()
        memoryIdIndex = emptyMap()
    }

    /**
     * Uses the same scoped file name as refreshAndLoad, so the result depends on the active
     * provider profile; null when the URL is blank or no non-empty copy exists.
     */
    fun cacheAgeMs(context: Context, url: String): Long? {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return null
        val cacheFile = File(context.cacheDir, "dinotv_guide_${hash(scopedKey(context, cleanUrl))}.xml")
        if (!cacheFile.exists() || cacheFile.length() == 0L) return null
        return System.currentTimeMillis() - cacheFile.lastModified()
    }

    fun clear(context: Context) {
        // listFiles can return null, hence the safe call; the prefix also matches leftover .tmp
        // files. Stored ETag and Last-Modified values are kept, so a later 304 with no file goes
        // through the re-download path in downloadXmlTv.
        context.cacheDir.listFiles { file -> file.name.startsWith("dinotv_guide_") }?.forEach { it.delete() }
        memoryScope = ""
        memoryFileStamp = -1L
        memoryGuide = emptyMap()
        memoryNameIndex = emptyMap()
        memoryIdIndex = emptyMap()
    }

    /**
     * Runs on the IO dispatcher; a blank URL returns an empty map without touching disk.
     */
    suspend fun refreshAndLoad(context: Context, url: String, forceRefresh: Boolean): Map<String, List<EpgEntry>> = withContext(Dispatchers.IO) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return@withContext emptyMap()
        loadMutex.withLock {
            val scopedUrl = scopedKey(context, cleanUrl)
            val cacheFile = File(context.cacheDir, "dinotv_guide_${hash(scopedUrl)}.xml")

            var downloadDurationMs = 0L
            val sourceLabel: String
            // A file modified 13 hours ago is 46,800,000 ms old, which exceeds 43,200,000, so it
            // is downloaded.
            val shouldDownload = forceRefresh ||
                !cacheFile.exists() ||
                cacheFile.length() == 0L ||
                System.currentTimeMillis() - cacheFile.lastModified() > MAX_CACHE_AGE_MS

            sourceLabel = if (shouldDownload) {
                val startedAt = System.currentTimeMillis()
                // downloadXmlTv throws on a non-success status or an empty body; the exception
                // leaves withLock, which releases the mutex, and the memory fields keep their
                // previous values.
                downloadXmlTv(context, cacheFile, cleanUrl).also {
                    downloadDurationMs = System.currentTimeMillis() - startedAt
                }
            } else {
                "Fresh disk cache"
            }

            if (!cacheFile.exists() || cacheFile.length() == 0L) return@withContext emptyMap()
            val fileStamp = cacheFile.lastModified()
            // A 304 reuse sets the file's lastModified to now, so the stamp changes and the
            // unchanged file is still parsed again; forceRefresh always parses.
            if (!forceRefresh && memoryScope == scopedUrl && memoryFileStamp == fileStamp) {
                return@withContext memoryGuide
            }

            val parseStartedAt = System.currentTimeMillis()
            // openXmlInput picks gzip or plain reading; use closes the stream after parsing.
            val guide = openXmlInput(cacheFile).use { parse(it) }
            val parseDurationMs = System.currentTimeMillis() - parseStartedAt
            // downloadBytes is the size on disk, which for a gzip file is the compressed size.
            EpgDiagnostics.recordGuide(
                context = context,
                sourceUrl = cleanUrl,
                status = "Ready",
                cacheResult = sourceLabel,
                downloadBytes = cacheFile.length(),
                guideChannels = guide.byId.size,
                programs = guide.byId.values.sumOf { it.size },
                downloadMs = downloadDurationMs,
                parseMs = parseDurationMs
            )
            // These fields are written only after parse returns, so a parse exception leaves the
            // previous guide in memory.
            memoryScope = scopedUrl
            memoryFileStamp = fileStamp
            memoryGuide = guide.byId
            memoryNameIndex = guide.nameToId
            memoryIdIndex = guide.idIndex
            guide.byId
        }
    }

    /**
     * Returns a label describing how the file was obtained, used as the cache result in
     * diagnostics.
     */
    private fun downloadXmlTv(context: Context, cacheFile: File, url: String): String {
        val cacheKey = scopedKey(context, url)
        val httpCache = context.getSharedPreferences("xmltv_http_cache", Context.MODE_PRIVATE)
        val cacheHash = hash(cacheKey)
        // Conditional requests carry the stored validators, skipping the blank ones
        // saveSuccessfulResponse writes when a header is missing; unconditional requests send
        // no-cache instead.
        fun buildRequest(conditional: Boolean): Request {
            val builder = Request.Builder()
                .url(url)
                .header("User-Agent", "Dino IPTV Player/3.0 (Android)")
                .header("Accept", "application/xml, text/xml, application/x-gzip, */*")
            if (conditional) {
                httpCache.getString("etag_$cacheHash", null)?.takeIf { it.isNotBlank() }?.let { builder.header("If-None-Match", it) }
                httpCache.getString("modified_$cacheHash", null)?.takeIf { it.isNotBlank() }?.let { builder.header("If-Modified-Since", it) }
            } else {
                builder.header("Cache-Control", "no-cache")
            }
            return builder.build()
        }

        // The first attempt is always conditional; use closes the response on every return path.
        FirebasePerfOkHttpClient.execute(ApiClient.httpClient.newCall(buildRequest(conditional = true))).use { rawResponse ->
            if (rawResponse.code == 304) {
                if (cacheFile.exists() && cacheFile.length() > 0L) {
                    // Touching the file restarts its twelve-hour age window without rewriting the
                    // content.
                    cacheFile.setLastModified(System.currentTimeMillis())
                    return "Cached guide reused (HTTP 304)"
                }

                // HTTP 304 but no usable local copy: drop the stored validators and fetch the full guide again.
                httpCache.edit().remove("etag_$cacheHash").remove("modified_$cacheHash").apply()
                FirebasePerfOkHttpClient.execute(ApiClient.httpClient.newCall(buildRequest(conditional = false))).use { freshResponse ->
                    return saveSuccessfulResponse(
                        context = context,
                        cacheFile = cacheFile,
                        sourceUrl = url,
                        httpCache = httpCache,
                        cacheHash = cacheHash,
                        response = freshResponse,
                        sourceLabel = "Downloaded after stale HTTP 304"
                    )
                }
            }

            // Every non-304 status reaches here; saveSuccessfulResponse records diagnostics and
            // throws for a non-2xx code.
            return saveSuccessfulResponse(
                context = context,
                cacheFile = cacheFile,
                sourceUrl = url,
                httpCache = httpCache,
                cacheHash = cacheHash,
                response = rawResponse,
                sourceLabel = "Downloaded"
            )
        }
    }

    /**
     * Writes a successful body into the cache file and stores the response validators, returning
     * the label with the status code appended.
     */
    private fun saveSuccessfulResponse(
        context: Context,
        cacheFile: File,
        sourceUrl: String,
        httpCache: SharedPreferences,
        cacheHash: String,
        response: Response,
        sourceLabel: String
    ): String {
        if (!response.isSuccessful) {
            val message = "XMLTV download failed: HTTP ${response.code}"
            EpgDiagnostics.recordGuide(
                context = context,
                sourceUrl = sourceUrl,
                status = "Failed",
                cacheResult = "Download error",
                downloadBytes = cacheFile.length(),
                guideChannels = 0,
                programs = 0,
                downloadMs = 0L,
                parseMs = 0L,
                error = message
            )
            throw IllegalStateException(message)
        }
        val body = response.body ?: throw IllegalStateException("XMLTV response was empty")
        // The body is written to a sibling temp file first, so the existing cache file is replaced
        // only after the whole body has been copied.
        val tempFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
        body.byteStream().buffered(512 * 1024).use { input ->
            tempFile.outputStream().buffered(512 * 1024).use { output ->
                input.copyTo(output, bufferSize = 512 * 1024)
            }
        }
        // An empty body leaves the previous cache file untouched and throws.
        if (tempFile.length() == 0L) {
            tempFile.delete()
            throw IllegalStateException("Downloaded XMLTV file was empty")
        }
        // The old copy is removed first; if renameTo still fails, the temp file is copied over and
        // then deleted.
        if (cacheFile.exists()) cacheFile.delete()
        if (!tempFile.renameTo(cacheFile)) {
            tempFile.copyTo(cacheFile, overwrite = true)
            tempFile.delete()
        }
        // A missing header is stored as "", which buildRequest skips on the next conditional
        // request.
        httpCache.edit()
            .putString("etag_$cacheHash", response.header("ETag") ?: "")
            .putString("modified_$cacheHash", response.header("Last-Modified") ?: "")
            .apply()
        return "$sourceLabel (HTTP ${response.code})"
    }

    /**
     * The same URL under different provider profiles gets its own cache file and validators; a
     * blank profile id uses the URL alone.
     */
    private fun scopedKey(context: Context, url: String): String {
        val scope = ProviderProfileStore.activeId(context).trim()
        return if (scope.isBlank()) url else "$scope|$url"
    }

    /**
     * Keeps the first 8 bytes of the SHA-256 digest, giving 16 hex characters in the file name and
     * preference keys.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { "%02x".format(it) }

    /**
     * mark(4) lets the first two bytes be read and then rewound; 0x1F 0x8B is the gzip magic
     * number, and a file shorter than two bytes reads -1 and is treated as plain XML.
     */
    private fun openXmlInput(cacheFile: File): InputStream {
        val raw = cacheFile.inputStream().buffered(512 * 1024)
        raw.mark(4)
        val first = raw.read()
        val second = raw.read()
        raw.reset()
        return if (first == 0x1F && second == 0x8B) GZIPInputStream(raw, 512 * 1024) else raw
    }

    /**
     * For example, "BBC One HD" becomes "bbconehd".
     */
    private fun normalizeName(value: String): String = value.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /**
     * For example, "  BBC.One   HD " becomes "bbc.one hd"; punctuation is kept, unlike
     * normalizeName.
     */
    private fun normalizeGuideId(value: String): String =
        value.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

    /**
     * Keeps only programmes that end after now and start before now plus 48 hours.
     */
    private fun parse(input: InputStream): ParsedGuide {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        val byId = linkedMapOf<String, MutableList<EpgEntry>>()
        val names = HashMap<String, String>()
        // Names seen with two different channel ids are collected here and removed at the end, so
        // a name lookup never resolves to a shared name.
        val ambiguousNames = HashSet<String>()
        val now = System.currentTimeMillis()
        val maxFuture = now + 48L * 60L * 60L * 1000L

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when {
                // Scans the channel's children up to its closing tag; readElementText consumes
                // each display-name element.
                event == XmlPullParser.START_TAG && parser.name == "channel" -> {
                    val xmltvId = parser.getAttributeValue(null, "id").orEmpty()
                    var next = parser.next()
                    while (next != XmlPullParser.END_TAG || parser.name != "channel") {
                        if (next == XmlPullParser.START_TAG && parser.name == "display-name") {
                            val name = normalizeName(readElementText(parser))
                            if (xmltvId.isNotBlank() && name.isNotEmpty()) {
                                val existing = names[name]
                                // If "bbcone" first maps to id A and later appears under id B, it
                                // is marked ambiguous; a repeat under A changes nothing.
                                if (existing == null) names[name] = xmltvId
                                else if (existing != xmltvId) ambiguousNames.add(name)
                            }
                        }
                        next = parser.next()
                    }
                }
                event == XmlPullParser.START_TAG && parser.name == "programme" -> {
                    val channelId = parser.getAttributeValue(null, "channel").orEmpty()
                    val startValue = parser.getAttributeValue(null, "start").orEmpty()
                    val stopValue = parser.getAttributeValue(null, "stop").orEmpty()
                    var title = ""
                    var subtitle = ""
                    var description = ""
                    var next = parser.next()
                    while (next != XmlPullParser.END_TAG || parser.name != "programme") {
                        if (next == XmlPullParser.START_TAG) {
                            // A repeated title, sub-title or desc element overwrites the earlier
                            // one, so the last one wins.
                            when (parser.name) {
                                "title" -> title = readElementText(parser)
                                "sub-title" -> subtitle = readElementText(parser)
                                "desc" -> description = readElementText(parser)
                            }
                        }
                        next = parser.next()
                    }
                    val start = parseXmlTvTime(startValue)
                    val stop = parseXmlTvTime(stopValue)
                    // A programme that ended before now, starts 50 hours ahead, lacks a channel id
                    // or has an unparseable time is dropped.
                    if (channelId.isNotBlank() && start != null && stop != null && stop > now && start < maxFuture) {
                        val list = byId.getOrPut(channelId) { mutableListOf() }
                        list.add(
                            EpgEntry(
                                title = title.ifBlank { subtitle.ifBlank { "No guide information" } },
                                description = description,
                                start = formatInternal(start),
                                end = formatInternal(stop),
                                channelId = channelId
                            )
                        )
                    }
                }
            }
            event = parser.next()
        }
        // Sorts by the formatted start read back through EpgUtils.parseDate; an entry whose start
        // does not parse back goes last.
        val sortedById = byId.mapValues { (_, entries) ->
            entries.sortedBy { EpgUtils.parseDate(it.start)?.time ?: Long.MAX_VALUE }
        }

        val usableNames = names.filterKeys { it !in ambiguousNames }
        // If two raw ids normalize to the same key, mapKeys keeps the later one.
        val idIndex = sortedById.mapKeys { (id, _) -> normalizeGuideId(id) }
        return ParsedGuide(sortedById, usableNames, idIndex)
    }

    /**
     * Collects all text, CDATA and entity text until the end tag at the starting depth, including
     * text inside nested elements, then cleans it with EpgUtils.cleanText.
     */
    private fun readElementText(parser: XmlPullParser): String {
        val startDepth = parser.depth
        val builder = StringBuilder()
        var next = parser.next()
        while (!(next == XmlPullParser.END_TAG && parser.depth == startDepth) && next != XmlPullParser.END_DOCUMENT) {
            if (next == XmlPullParser.TEXT || next == XmlPullParser.CDSECT || next == XmlPullParser.ENTITY_REF) {
                parser.text?.let(builder::append)
            }
            next = parser.next()
        }
        return EpgUtils.cleanText(builder.toString())
    }

    // SimpleDateFormat is not thread-safe, so each thread keeps its own set of parsers.
    private val xmlTvParseFormats: ThreadLocal<List<SimpleDateFormat>> = object : ThreadLocal<List<SimpleDateFormat>>() {
        // Formats are tried in order: offset after a space, offset attached, then no offset, which
        // parses in the default time zone.
        override fun initialValue(): List<SimpleDateFormat> = listOf(
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
            SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US),
            SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        )
    }

    private fun parseXmlTvTime(value: String): Long? {
        val cleanValue = value.trim()
        val formats = xmlTvParseFormats.get() ?: return null
        for (format in formats) {
            try {
                // The first format that parses returns; a parse exception moves on to the next
                // format.
                return format.parse(cleanValue)?.time
            } catch (e: Exception) {
                // Not in this format; try the next one.
            }
        }
        // Blank or unparseable values give null, and parse then drops the programme.
        return null
    }

    /**
     * The resulting string is parsed back by EpgUtils.parseDate when parse sorts the entries.
     */
    private fun formatInternal(timeMs: Long): String = EpgUtils.formatEpgTimestamp(timeMs)
}
