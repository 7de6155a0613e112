package com.alroro.dinotv

import java.io.EOFException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object PlexRepository {

    internal const val CLIENT_IDENTIFIER = "dino-iptv-player-android"
    // Tests point this (and the link page) at a local stand-in through the system property.
    internal val PLEX_TV_BASE = System.getProperty("dinotv.plexTvBase") ?: "https://plex.tv/"

    internal val api: PlexApi by lazy {
        Retrofit.Builder()
            .baseUrl(PLEX_TV_BASE)
            .client(ApiClient.httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlexApi::class.java)
    }

    // Short timeouts so an unreachable address is given up on quickly.
    internal val probeClient: OkHttpClient by lazy {
        ApiClient.httpClient.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    private fun commonHeaders(): Map<String, String> = mapOf(
        "X-Plex-Client-Identifier" to CLIENT_IDENTIFIER,
        "X-Plex-Product" to "Dino IPTV Player",
        "X-Plex-Version" to "1.0.0",
        "Accept" to "application/json"
    )

    /** Requests a new linking PIN from plex.tv. */
    suspend fun createPin(): Result<PlexPinDto> = runCatching {
        val response = api.createPin(commonHeaders(), mapOf("strong" to "false"))
        if (!response.isSuccessful) {
            error("Couldn't request a linking code from Plex (${response.code()})")
        }
        response.body() ?: error("Plex returned an empty response")
    }

    /** Polls for up to three minutes until the PIN has been authorized, returning the account token. */
    suspend fun awaitLink(pinId: Long): Result<String> = runCatching {
        val deadline = System.currentTimeMillis() + 3 * 60_000L
        while (System.currentTimeMillis() < deadline) {
            val response = api.checkPin(pinId, commonHeaders())
            if (response.isSuccessful) {
                val token = response.body()?.authToken
                if (!token.isNullOrBlank()) return@runCatching token
            }
            delay(2_000)
        }
        error("The linking code expired before it was entered. Try again.")
    }

    /** Lists the Plex Media Servers on this account, owned servers first, then by name. */
    suspend fun listServers(authToken: String): Result<List<PlexResourceDto>> = runCatching {
        val response = api.resources(commonHeaders() + ("X-Plex-Token" to authToken))
        if (!response.isSuccessful) {
            error("Couldn't look up your Plex servers (${response.code()})")
        }
        response.body().orEmpty()
            .filter { it.provides.contains("server") }
            .sortedWith(compareBy({ !it.owned }, { it.name.lowercase() }))
            .also {
                if (it.isEmpty()) {
                    error(
                        "No Plex Media Server found on this account. Make sure the server is " +
                            "powered on and signed in, and that you're using the Plex account " +
                            "that owns it or that it has been shared with."
                    )
                }
            }
    }

    /**
     * Builds a connection to [server] using its first reachable address (else its first listed one),
     * keeping the ordered address list.
     */
    suspend fun buildConnection(server: PlexResourceDto, authToken: String): Result<PlexServerConnection> =
        runCatching {
            val token = server.accessToken.ifBlank { authToken }
            val ordered = orderedConnections(server.connections)
            val uri = firstReachable(ordered, token)
                ?: ordered.firstOrNull()?.uri
                ?: error("Found \"${server.name}\", but it has no reachable address")
            PlexServerConnection(
                server.name,
                uri,
                token,
                ordered
            )
        }

    /** Connects to the first server that [listServers] returns. */
    suspend fun discoverServer(authToken: String): Result<PlexServerConnection> {
        val servers = listServers(authToken).getOrElse { return Result.failure(it) }
        return buildConnection(servers.first(), authToken)
    }

    /** Only HTTPS addresses when there are any; direct before relay, local before remote. */
    private fun orderedConnections(connections: List<PlexConnectionDto>): List<PlexConnectionDto> {
        val valid = connections.filter { it.uri.isNotBlank() }
        val https = valid.filter { it.uri.startsWith("https") }
        val pool = https.ifEmpty { valid }
        return pool.sortedWith(compareBy({ it.relay }, { !it.local }))
    }

    // Last base URL that answered, and the token it was resolved with.
    @Volatile
    private var resolvedUrl: String? = null
    @Volatile
    private var resolvedToken: String? = null

    /**
     * Returns a reachable base URL: the last resolved one if it still belongs to [preferred] or
     * [candidates] and answers, else [preferred] if it answers, else the first answering of the
     * other [candidates]. Falls back to [preferred] when nothing answers.
     */
    suspend fun resolveReachableBaseUrl(
        preferred: String,
        candidates: List<String>,
        accessToken: String,
    ): String {
        resolvedUrl?.let {
            if ((it == preferred || it in candidates) && resolvedToken == accessToken && probe(it, accessToken)) return it
        }
        if (preferred.isNotBlank() && probe(preferred, accessToken)) {
            resolvedToken = accessToken
            resolvedUrl = preferred
            return preferred
        }
        val others = candidates.filter { it.isNotBlank() && it != preferred }
        val reachable = coroutineScope { resolveReachableAwait(others, accessToken) }
        return reachable?.also {
            resolvedToken = accessToken
            resolvedUrl = it
        } ?: preferred
    }

    suspend fun fetchLibraries(serverUrl: String, accessToken: String): Result<List<PlexDirectoryDto>> {
        val path = if (serverUrl.endsWith("/")) "${serverUrl}library/sections"
        else "${serverUrl}/library/sections"
        val url = "$path?X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) {
            api.librarySections(url, accessToken)
        }.map { it.mediaContainer.directory }
    }

    /** Fetches a single metadata item by its rating key. */
    suspend fun fetchMetadataItem(serverUrl: String, ratingKey: String, accessToken: String): Result<PlexMetadataDto> {
        val result = fetchMetadata(serverUrl, "library/metadata/$ratingKey", accessToken)
        return if (result.isSuccess) {
            runCatching { result.getOrThrow().firstOrNull() ?: error("This title couldn't be found.") }
        } else {
            Result.failure(result.exceptionOrNull()!!)
        }
    }

    /** Lists a title's Extras (trailer, behind-the-scenes, deleted scenes, …). */
    suspend fun fetchExtras(serverUrl: String, ratingKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/metadata/$ratingKey/extras", accessToken)

    /** Lists a parent item's children (e.g. a season's episodes, or a show's seasons). */
    suspend fun fetchChildren(serverUrl: String, ratingKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/metadata/$ratingKey/children", accessToken)

    /** Lists a section's collections. */
    suspend fun fetchCollections(serverUrl: String, sectionKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/sections/$sectionKey/collections", accessToken)

    /**
     * Reads a collection's `collectionMode` pref as a number, or null when it is unset or
     * can't be read.
     */
    suspend fun fetchCollectionMode(serverUrl: String, ratingKey: String, accessToken: String): Int? {
        val base = serverUrl.trimEnd('/')
        val url = "$base/library/metadata/$ratingKey/prefs?X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) { fetchCollectionModeValue(url, accessToken) }
            .getOrNull()?.mediaContainer?.setting?.firstOrNull { it.id == "collectionMode" }?.value?.toIntOrNull()
    }

    /** Lists every leaf (episode, for a show) under a parent in one round-trip. */
    suspend fun fetchAllLeaves(serverUrl: String, ratingKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/metadata/$ratingKey/allLeaves", accessToken)

    /**
     * Finds the episode to play after finishing [seasonRatingKey]'s #[currentIndex] one: the next
     * sequential episode in the season, else the first episode of the next season by season index.
     * Returns null when this was the last episode of the last season.
     */
    suspend fun findNextEpisode(
        serverUrl: String,
        seasonRatingKey: String,
        currentIndex: Int,
        accessToken: String,
    ): Result<PlexMetadataDto?> = runCatching {
        val episodes = fetchChildren(serverUrl, seasonRatingKey, accessToken).getOrThrow()
        episodes.firstOrNull { it.index == currentIndex + 1 }?.let { return@runCatching it }

        // This season is done — roll over to the first episode of the next season by season index.
        val current = fetchMetadataItem(serverUrl, seasonRatingKey, accessToken).getOrNull() ?: return@runCatching null
        val showKey = current.parentRatingKey ?: return@runCatching null
        val currentSeasonIndex = current.index ?: return@runCatching null
        fetchChildren(serverUrl, showKey, accessToken).getOrThrow()
            .filter { (it.index ?: Int.MIN_VALUE) > currentSeasonIndex }
            .minByOrNull { it.index ?: Int.MAX_VALUE }
            ?.let { nextSeason ->
                fetchChildren(serverUrl, nextSeason.ratingKey, accessToken).getOrThrow()
                    .minByOrNull { it.index ?: Int.MAX_VALUE }
            }
    }

    /** Continue-watching / "On deck" items for the whole server. */
    suspend fun fetchOnDeck(serverUrl: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/onDeck", accessToken)

    /** Continue-watching / "On deck" items scoped to a single library section. */
    suspend fun fetchSectionOnDeck(serverUrl: String, sectionKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/sections/$sectionKey/onDeck", accessToken)

    /** Recently added items for a library section. */
    suspend fun fetchRecentlyAdded(serverUrl: String, sectionKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/sections/$sectionKey/recentlyAdded", accessToken)

    /** All items in a library section. */
    suspend fun fetchAllItems(serverUrl: String, sectionKey: String, accessToken: String): Result<List<PlexMetadataDto>> =
        fetchMetadata(serverUrl, "library/sections/$sectionKey/all", accessToken)

    /**
     * One page of a library section's items via `X-Plex-Container-Start/Size`. Returns the page's
     * items plus the server-reported total (the page's size when the server reports none).
     */
    suspend fun fetchAllItemsPage(
        serverUrl: String,
        sectionKey: String,
        accessToken: String,
        start: Int,
        size: Int,
    ): Result<PlexItemsPage> {
        val base = serverUrl.trimEnd('/')
        val url = "$base/library/sections/$sectionKey/all" +
            "?X-Plex-Container-Start=$start&X-Plex-Container-Size=$size&X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) { fetchAllItemsPage(url, accessToken) }
            .map { resp ->
                val c = resp.mediaContainer
                val total = if (c.totalSize > 0) c.totalSize else c.metadata.size
                PlexItemsPage(c.metadata, total)
            }
    }

    /** A page of library items plus the total count the server reports for the section. */
    data class PlexItemsPage(val items: List<PlexMetadataDto>, val totalSize: Int)

    /**
     * Searches a library section by title, server-side (the `title` query param). Empty query
     * returns no results.
     */
    suspend fun searchLibrary(
        serverUrl: String,
        sectionKey: String,
        accessToken: String,
        term: String,
        limit: Int = 300,
    ): Result<List<PlexMetadataDto>> {
        if (term.isBlank()) return Result.success(emptyList())
        val base = serverUrl.trimEnd('/')
        val encoded = URLEncoder.encode(term, "UTF-8")
        val url = "$base/library/sections/$sectionKey/all" +
            "?title=$encoded&X-Plex-Container-Start=0&X-Plex-Container-Size=$limit&X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) { searchLibraryRequest(url, accessToken) }
            .map { it.mediaContainer.metadata }
    }

    /** Searches every library on the server by title, pairing each library with its results, in library order. */
    suspend fun searchAllLibraries(
        serverUrl: String,
        accessToken: String,
        term: String,
        limit: Int = 300,
    ): Result<List<Pair<PlexDirectoryDto, List<PlexMetadataDto>>>> = runCatching {
        if (term.isBlank()) return@runCatching emptyList()
        val sections = fetchLibraries(serverUrl, accessToken).getOrNull().orEmpty()
        sections.zip(coroutineScope { searchAllLibrariesAsync(sections, this@PlexRepository, serverUrl, accessToken, term, limit) })
    }

    /**
     * Reports playback progress for [ratingKey] to the Plex server (`/:/timeline`) with the given
     * [state]; [timeMs]/[durationMs] are milliseconds.
     */
    suspend fun reportTimeline(
        serverUrl: String,
        ratingKey: String,
        accessToken: String,
        state: String,
        timeMs: Long,
        durationMs: Long,
    ): Result<Unit> = runCatching {
        val base = serverUrl.trimEnd('/')
        val url = "$base/:/timeline?ratingKey=$ratingKey&key=%2Flibrary%2Fmetadata%2F$ratingKey" +
            "&state=$state&time=$timeMs&duration=$durationMs" +
            "&identifier=com.plexapp.plugins.library&X-Plex-Token=$accessToken"
        val resp = api.timeline(url, accessToken)
        if (!resp.isSuccessful) {
            android.util.Log.w("PlexRepository", "timeline report failed: HTTP ${resp.code()} for ${url.substringBefore("X-Plex-Token=")}")
            error("Timeline report failed (${resp.code()})")
        } else {
            android.util.Log.w("PlexRepository", "timeline reported: state=$state time=$timeMs/$durationMs")
        }
    }

    /**
     * Removes an item from Plex's "Continue watching"/"On Deck" via the server's
     * `actions/removeFromContinueWatching`, with the ratingKey and token in the query string.
     */
    suspend fun removeFromContinueWatching(serverUrl: String, ratingKey: String, accessToken: String): Result<Unit> = runCatching {
        val base = serverUrl.trimEnd('/')
        val url = "$base/actions/removeFromContinueWatching?ratingKey=$ratingKey&X-Plex-Token=$accessToken"
        val resp = api.removeFromContinueWatching(url, accessToken)
        if (!resp.isSuccessful) {
            android.util.Log.w("PlexRepository", "removeFromContinueWatching failed: HTTP ${resp.code()}")
            error("Couldn't remove this title (${resp.code()})")
        }
    }

    /** Resets a title's watch progress to "unwatched" via the server's `/:/unscrobble`. */
    suspend fun markUnwatched(serverUrl: String, ratingKey: String, accessToken: String): Result<Unit> = runCatching {
        val base = serverUrl.trimEnd('/')
        val url = "$base/:/unscrobble?key=$ratingKey&identifier=com.plexapp.plugins.library&X-Plex-Token=$accessToken"
        val resp = api.unscrobble(url, accessToken)
        if (!resp.isSuccessful) {
            android.util.Log.w("PlexRepository", "markUnwatched failed: HTTP ${resp.code()}")
            error("Couldn't reset progress for this title (${resp.code()})")
        }
    }

    /** Marks an item as watched via the server's `/:/scrobble` — the counterpart to [markUnwatched]. */
    suspend fun markWatched(serverUrl: String, ratingKey: String, accessToken: String): Result<Unit> = runCatching {
        val base = serverUrl.trimEnd('/')
        val url = "$base/:/scrobble?key=$ratingKey&identifier=com.plexapp.plugins.library&X-Plex-Token=$accessToken"
        val resp = api.scrobble(url, accessToken)
        if (!resp.isSuccessful) {
            android.util.Log.w("PlexRepository", "markWatched failed: HTTP ${resp.code()}")
            error("Couldn't mark this title watched (${resp.code()})")
        }
    }

    /** Details needed to start playback from a metadata item. */
    data class PlaybackInfo(
        val streamUrl: String,
        val resumePositionMs: Long,
        val title: String,
        /** Episode parent season ratingKey — null for movies/non-episodes. */
        val seasonRatingKey: String? = null,
        /** Episode index within its season — null for movies/non-episodes. */
        val episodeIndex: Int? = null,
        /** Intro and end-credits windows from the item's markers. Any of the four is null when no
         *  such [PlexMarkerDto] exists. */
        val introStartMs: Long? = null,
        val introEndMs: Long? = null,
        val creditsStartMs: Long? = null,
        val creditsEndMs: Long? = null,
    )

    suspend fun fetchPlaybackInfo(serverUrl: String, ratingKey: String, accessToken: String): Result<PlaybackInfo> {
        val base = serverUrl.trimEnd('/')
        val url = "$base/library/metadata/$ratingKey?includeMarkers=1&X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) {
            fetchPlaybackInfo(url, accessToken)
        }.mapCatching { response ->
            val item = response.mediaContainer.metadata.firstOrNull()
                ?: error("No playback details returned for this title")
            val part = item.media.firstOrNull()?.part?.firstOrNull()
            val partKey = part?.key
                ?: error("This title has no playable file on the server")
            android.util.Log.w("PlexRepository", "markers for \"${item.title}\": ${item.marker.size} found -> ${item.marker.joinToString { "${it.type}[${it.startTimeOffset}-${it.endTimeOffset}]" }}")
            val intro = item.marker.firstOrNull { it.type == "intro" }
            val credits = item.marker.firstOrNull { it.type == "credits" }
            val streamUrl = if (partKey.startsWith("http://") || partKey.startsWith("https://")) {
                partKey
            } else {
                if (partKey.contains("?")) "$base$partKey&X-Plex-Token=$accessToken"
                else "$base$partKey?X-Plex-Token=$accessToken"
            }
            android.util.Log.w("PlexRepository", "resolved stream URL for \"${item.title}\": ${streamUrl.substringBefore("X-Plex-Token=")}")
            PlaybackInfo(
                streamUrl = streamUrl,
                resumePositionMs = item.viewOffset,
                seasonRatingKey = item.parentRatingKey,
                episodeIndex = item.index,
                introStartMs = intro?.startTimeOffset,
                introEndMs = intro?.endTimeOffset,
                creditsStartMs = credits?.startTimeOffset,
                creditsEndMs = credits?.endTimeOffset,
                title = item.title,
            )
        }
    }

    suspend fun fetchGenres(serverUrl: String, sectionKey: String, accessToken: String): Result<List<PlexDirectoryDto>> {
        val base = serverUrl.trimEnd('/')
        val url = "$base/library/sections/$sectionKey/genre?X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) {
            fetchGenres(url, accessToken)
        }.map { it.mediaContainer.directory }.also { result ->
            result.getOrNull()?.let { genres ->
                android.util.Log.w(
                    "PlexRepository",
                    "genres for section $sectionKey: ${genres.size} -> ${genres.joinToString { "${it.title}[key=${it.key}]" }}"
                )
            }
        }
    }

    /** Items in a section filtered by a single genre key and content type (native library/all?genre=). */
    suspend fun fetchGenreItems(
        serverUrl: String,
        sectionKey: String,
        genreKey: String,
        contentType: Int,
        accessToken: String
    ): Result<List<PlexMetadataDto>> {
        val relativePath = "library/sections/$sectionKey/all?genre=$genreKey&type=$contentType"
        android.util.Log.w("PlexRepository", "fetching genre items: $relativePath")
        return fetchMetadata(serverUrl, relativePath, accessToken).also { result ->
            android.util.Log.w("PlexRepository", "genre items result: ${result.getOrNull()?.size ?: "FAILED: ${result.exceptionOrNull()?.message}"}")
        }
    }

    /**
     * Builds an authenticated image URL. [thumbPath] may be:
     *  - an absolute URL already → returned as-is,
     *  - a Plex-relative path like `/library/metadata/123/thumb/...` → routed through the server's
     *    photo transcoder with the token appended,
     *  - null/blank → null.
     */
    fun imageUrl(serverUrl: String, thumbPath: String?, accessToken: String): String? {
        if (thumbPath.isNullOrBlank()) return null
        if (thumbPath.startsWith("http://") || thumbPath.startsWith("https://")) return thumbPath
        val base = serverUrl.trimEnd('/')
        val path = if (thumbPath.startsWith("/")) thumbPath else "/$thumbPath"
        // Route artwork through the server's photo transcoder at display size. The transcoder takes
        // the resource path as a URL param.
        val source = (if (path.contains("?")) "$path&X-Plex-Token=$accessToken" else "$path?X-Plex-Token=$accessToken")
        val encoded = URLEncoder.encode(source, "UTF-8")
        return "$base/photo/:/transcode?width=480&height=720&minSize=1&upscale=1&url=$encoded&X-Plex-Token=$accessToken"
    }

    // --- internals ----------------------------------------------------

    /**
     * Loads a Plex metadata listing from [serverUrl] for [path] (e.g.
     * "library/onDeck"), appending the auth token.
     */
    private suspend fun fetchMetadata(
        serverUrl: String,
        path: String,
        accessToken: String
    ): Result<List<PlexMetadataDto>> {
        val base = serverUrl.trimEnd('/')
        val url = if (path.contains("?")) "$base/$path&X-Plex-Token=$accessToken"
        else "$base/$path?X-Plex-Token=$accessToken"
        return fetchWithRetry(url, accessToken) {
            fetchMetadata(url, accessToken)
        }.map { it.mediaContainer.metadata }
    }

    /**
     * Clears the HTTP cache, then runs [call]; an intermittent EOF ("unexpected end of stream")
     * is retried once after a short delay. Other errors — including HTTP failures — fail fast.
     * Any failure is rethrown with [url], cut before its token, added to its message.
     */
    private suspend fun <T> fetchWithRetry(
        url: String,
        accessToken: String,
        call: suspend () -> Response<T>
    ): Result<T> {
        runCatching { ApiClient.httpClient.cache?.evictAll() }
        return runCatching { attempt(call) }
            .recoverCatching { t ->
                if (t is EOFException) {
                    delay(400)
                    attempt(call)
                } else {
                    throw t
                }
            }
            .recoverCatching { t ->
                throw IllegalStateException("${t.message}\n\nURL: ${url.substringBefore("X-Plex-Token=")}", t)
            }
    }

    private suspend fun <T> attempt(call: suspend () -> Response<T>): T {
        val response = call()
        if (!response.isSuccessful) {
            error("Server returned an error (${response.code()})")
        }
        return response.body() ?: error("Server returned an empty response")
    }

}
