package com.alroro.dinotv

import android.util.Log
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.EOFException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client for Jellyfin/Emby servers: normalizes the server address, authenticates,
 * and loads libraries, items, playback info and image URLs.
 *
 * This object holds no persistent state itself, just disposable Retrofit clients per call.
 */
object JellyfinEmbyRepository {

    private const val DEVICE_ID = "dino-iptv-player-android"

    private fun normalizeUrl(raw: String): String {
        var s = raw.trim()
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        if (!s.endsWith("/")) s = "$s/"
        return s
    }

    private fun apiFor(serverUrl: String): JellyfinEmbyApi = Retrofit.Builder()
        .baseUrl(normalizeUrl(serverUrl))
        .client(ApiClient.httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(JellyfinEmbyApi::class.java)

    private fun authHeader(): String =
        "MediaBrowser Client=\"Dino IPTV Player\", Device=\"Android\", " +
        "DeviceId=\"$DEVICE_ID\", Version=\"1.0.0\""

    private fun authHeaderWithToken(token: String): String =
        authHeader() + ", Token=\"$token\""

    suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String
    ): Result<MediaAuthResponse> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.authenticate(
            authorizationHeader = authHeader(),
            body = MediaAuthRequest(username, password)
        )
        if (!resp.isSuccessful) {
            val friendly = when (resp.code()) {
                401 -> "Incorrect username or password"
                404 -> "Server responded, but this doesn't look like a Jellyfin or Emby server"
                else -> "Server returned an error (${resp.code()})"
            }
            error(friendly)
        }
        resp.body() ?: error("Server returned an empty response")
    }.recoverCatching { err ->
        // Gson throws these when something other than JSON comes back.
        // Translate them into readable messages.
        when (err) {
            is JsonParseException,
            is MalformedJsonException ->
                error("Server responded, but this doesn't look like a Jellyfin or Emby server. Check the address and port.")
            is EOFException ->
                error("Server returned an empty response. Check the address and port.")
            else -> throw err
        }
    }

    suspend fun fetchLibraries(
        serverUrl: String,
        userId: String,
        accessToken: String
    ): Result<List<MediaLibraryDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.views(userId = userId, accessToken = accessToken)
        if (!resp.isSuccessful) error("Couldn't load libraries (${resp.code()})")
        resp.body()?.items.orEmpty()
    }

    suspend fun fetchGenres(
        serverUrl: String,
        userId: String,
        libraryId: String,
        accessToken: String
    ): Result<List<MediaGenreDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.genres(libraryId = libraryId, userId = userId, accessToken = accessToken)
        if (!resp.isSuccessful) error("Couldn't load genres (${resp.code()})")
        resp.body()?.items.orEmpty()
    }

    suspend fun fetchItems(
        serverUrl: String,
        userId: String,
        libraryId: String,
        accessToken: String,
        sortBy: String = "SortName",
        sortOrder: String = "Ascending",
        genre: String? = null
    ): Result<List<MediaItemDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.items(
            userId = userId,
            parentId = libraryId,
            sortBy = sortBy,
            sortOrder = sortOrder,
            accessToken = accessToken,
            genres = genre
        )
        if (!resp.isSuccessful) error("Couldn't load this library (${resp.code()})")
        resp.body()?.items.orEmpty()
    }

    /** Server-side page of items plus the server's total record count. */
    suspend fun fetchItemsPage(
        serverUrl: String,
        userId: String,
        libraryId: String,
        accessToken: String,
        startIndex: Int,
        limit: Int,
        sortBy: String = "SortName",
        sortOrder: String = "Ascending",
        genre: String? = null,
        fields: String = "Overview,Genres,ChildCount,EndDate,Artists,AlbumArtist"
    ): Result<MediaItemsPage> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.items(
            userId = userId,
            parentId = libraryId,
            sortBy = sortBy,
            sortOrder = sortOrder,
            accessToken = accessToken,
            fields = fields,
            genres = genre,
            startIndex = startIndex,
            limit = limit
        )
        if (!resp.isSuccessful) error("Couldn't load this library (${resp.code()})")
        val body = resp.body()
        val items = body?.items.orEmpty()
        MediaItemsPage(
            items = items,
            totalRecordCount = body?.totalRecordCount ?: 0
        )
    }
    /**
     * Recursively searches [libraryId], or every library when it is null, for [term] (movies, series, box sets and videos).
     * A blank term returns an empty list without contacting the server.
     */
    suspend fun searchLibrary(
        serverUrl: String, userId: String, libraryId: String?,
        accessToken: String, term: String, limit: Int = 300
    ): Result<List<MediaItemDto>> = runCatching {
        if (term.isBlank()) emptyList() else {
            val resp = apiFor(serverUrl).items(
                userId = userId, parentId = libraryId, sortBy = "SortName", sortOrder = "Ascending",
                accessToken = accessToken, fields = "Genres", searchTerm = term, recursive = true,
                includeItemTypes = "Movie,Series,BoxSet,Video", startIndex = 0, limit = limit
            )
            if (!resp.isSuccessful) error("Search failed (${resp.code()})")
            resp.body()?.items.orEmpty()
        }
    }

    suspend fun searchAllLibraries(
        serverUrl: String, userId: String,
        accessToken: String, term: String, limit: Int = 300
    ): Result<List<MediaItemDto>> = runCatching {
        if (term.isBlank()) emptyList() else {
            val resp = apiFor(serverUrl).items(
                userId = userId, parentId = null, sortBy = "SortName", sortOrder = "Ascending",
                accessToken = accessToken, fields = "Genres", searchTerm = term, recursive = true,
                includeItemTypes = "Movie,Series,BoxSet,Video", startIndex = 0, limit = limit
            )
            if (!resp.isSuccessful) error("Search failed (${resp.code()})")
            resp.body()?.items.orEmpty()
        }
    }
    /**
     * Finds a poster to represent a folder that may have no image of its own.
     * Checks the folder's direct children for a poster; only if none has one does
     * it descend into the first sub-folder and repeat. Kept cheap (one `/Items`
     * page per level) and bounded in depth/width.
     *
     * Returns the first descendant item that HAS a Primary poster, else null.
     */
    suspend fun firstChildWithPoster(
        serverUrl: String, userId: String, folderId: String,
        accessToken: String, depth: Int = 0
    ): MediaItemDto? {
        if (depth > 3) return null
        val page = fetchItemsPage(
            serverUrl, userId, libraryId = folderId, accessToken = accessToken,
            startIndex = 0, limit = 12, fields = "Genres"              // small field set; only ImageTags and IsFolder are used
        ).getOrElse { return null }
        page.items.firstOrNull { it.imageTags?.primary != null }?.let { return it }
        // Nothing at this level has a poster — descend into the first sub-folder.
        val firstSub = page.items.firstOrNull { it.isFolder } ?: return null
        return firstChildWithPoster(serverUrl, userId, firstSub.id, accessToken, depth + 1)
    }

    /** A direct poster URL for [folderId]'s nearest descendant that has art, or null. */
    suspend fun firstChildPosterUrl(
        serverUrl: String, userId: String, folderId: String, accessToken: String
    ): String? {
        val donor = firstChildWithPoster(serverUrl, userId, folderId, accessToken) ?: return null
        return imageUrl(serverUrl, donor.id, accessToken, donor.imageTags?.primary)
    }
    suspend fun fetchItemDetail(
        serverUrl: String,
        userId: String,
        itemId: String,
        accessToken: String
    ): Result<MediaItemDto> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.itemDetail(userId = userId, itemId = itemId, accessToken = accessToken)
        if (!resp.isSuccessful) error("Couldn't load this title (${resp.code()})")
        resp.body() ?: error("Server returned an empty response")
    }

    /** Episodes for a series, optionally scoped to one season. */
    suspend fun fetchEpisodes(
        serverUrl: String,
        userId: String,
        seriesId: String,
        seasonId: String? = null,
        accessToken: String
    ): Result<List<MediaItemDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.episodes(
            seriesId = seriesId,
            userId = userId,
            seasonId = seasonId,
            accessToken = accessToken
        )
        if (!resp.isSuccessful) error("Couldn't load episodes (${resp.code()})")
        resp.body()?.items.orEmpty()
    }

    /**
     * Returns the episode that follows [currentItemId] within [seriesId], if any,
     * ordering by season number and then episode number.
     */
    suspend fun findNextEpisode(
        serverUrl: String,
        userId: String,
        seriesId: String,
        currentItemId: String,
        accessToken: String
    ): Result<MediaItemDto?> = runCatching {
        val all = fetchEpisodes(serverUrl, userId, seriesId, null, accessToken).getOrThrow()
        val sorted = all.sortedWith(
            compareBy(
                { it.parentIndexNumber ?: Int.MAX_VALUE },
                { it.indexNumber ?: Int.MAX_VALUE }
            )
        )
        val idx = sorted.indexOfFirst { it.id == currentItemId }
        if (idx in 0 until sorted.lastIndex) sorted[idx + 1] else null
    }

    /** Seasons for a series, loaded as the series' child items. */
    suspend fun fetchSeasons(
        serverUrl: String,
        userId: String,
        seriesId: String,
        accessToken: String
    ): Result<List<MediaItemDto>> = fetchItems(serverUrl, userId, seriesId, accessToken)

    /** Most recently added titles under [libraryId]. */
    suspend fun fetchLatestItems(
        serverUrl: String,
        userId: String,
        libraryId: String,
        accessToken: String
    ): Result<List<MediaItemDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.latestItems(
            userId = userId,
            parentId = libraryId,
            limit = 20,
            accessToken = accessToken
        )
        if (!resp.isSuccessful) error("Couldn't load recently added items (${resp.code()})")
        resp.body().orEmpty()
    }

    /** Cross-library resume: items the user has started watching. */
    suspend fun fetchContinueWatching(
        serverUrl: String,
        userId: String,
        accessToken: String
    ): Result<List<MediaItemDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.continueWatching(
            userId = userId,
            limit = 20,
            accessToken = accessToken
        )
        Log.w("JellyfinEmbyRepository", "continueWatching: code=${resp.code()} successful=${resp.isSuccessful} count=${resp.body()?.items?.size}")
        if (!resp.isSuccessful) error("Couldn't load Continue Watching (${resp.code()})")
        resp.body()?.items.orEmpty()
    }

    suspend fun reportPlaybackStart(
        serverUrl: String,
        itemId: String,
        positionMs: Long,
        playSessionId: String,
        accessToken: String
    ) = runCatching {
        val info = MediaPlaybackProgressInfo(
            itemId = itemId,
            positionTicks = positionMs * 10_000L,
            mediaSourceId = itemId,
            playSessionId = playSessionId
        )
        val api = apiFor(serverUrl)
        val resp = api.reportPlaybackStart(
            body = info,
            accessToken = accessToken,
            authHeader = authHeaderWithToken(accessToken)
        )
        Log.w("JellyfinEmbyRepository", "reportPlaybackStart: code=${resp.code()} successful=${resp.isSuccessful} itemId=$itemId")
        if (!resp.isSuccessful) error("Couldn't report playback start (${resp.code()})")
    }

    suspend fun reportPlaybackProgress(
        serverUrl: String,
        itemId: String,
        positionMs: Long,
        isPaused: Boolean,
        playSessionId: String,
        accessToken: String
    ) = runCatching {
        val info = MediaPlaybackProgressInfo(
            itemId = itemId,
            positionTicks = positionMs * 10_000L,
            isPaused = isPaused,
            mediaSourceId = itemId,
            playSessionId = playSessionId
        )
        val api = apiFor(serverUrl)
        val resp = api.reportPlaybackProgress(
            body = info,
            accessToken = accessToken,
            authHeader = authHeaderWithToken(accessToken)
        )
        Log.w("JellyfinEmbyRepository", "reportPlaybackProgress: code=${resp.code()} successful=${resp.isSuccessful} itemId=$itemId positionMs=$positionMs isPaused=$isPaused")
        if (!resp.isSuccessful) error("Couldn't report playback progress (${resp.code()})")
    }

    suspend fun reportPlaybackStopped(
        serverUrl: String,
        itemId: String,
        positionMs: Long,
        playSessionId: String,
        accessToken: String
    ) = runCatching {
        val info = MediaPlaybackProgressInfo(
            itemId = itemId,
            positionTicks = positionMs * 10_000L,
            mediaSourceId = itemId,
            playSessionId = playSessionId
        )
        val api = apiFor(serverUrl)
        val resp = api.reportPlaybackStopped(
            body = info,
            accessToken = accessToken,
            authHeader = authHeaderWithToken(accessToken)
        )
        Log.w("JellyfinEmbyRepository", "reportPlaybackStopped: code=${resp.code()} successful=${resp.isSuccessful} itemId=$itemId")
        if (!resp.isSuccessful) error("Couldn't report playback stop (${resp.code()})")
    }

    /** Marks [itemId] as fully watched (sets Played=true server-side). */
    suspend fun markWatched(
        serverUrl: String,
        userId: String,
        itemId: String,
        accessToken: String
    ): Result<Unit> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.markPlayed(userId = userId, itemId = itemId, accessToken = accessToken)
        if (!resp.isSuccessful) error("Couldn't mark this as watched (${resp.code()})")
    }

    /** Clears the Played flag for [itemId]. */
    suspend fun markUnwatched(
        serverUrl: String,
        userId: String,
        itemId: String,
        accessToken: String
    ): Result<Unit> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.markUnplayed(userId = userId, itemId = itemId, accessToken = accessToken)
        if (!resp.isSuccessful) error("Couldn't mark this as unwatched (${resp.code()})")
    }

    /** Drops the saved resume point so the item disappears from Continue Watching. */
    suspend fun clearResumePosition(
        serverUrl: String,
        userId: String,
        itemId: String,
        accessToken: String
    ): Result<Unit> = runCatching {
        val api = apiFor(serverUrl)
        val body = UpdateUserDataRequest()
        val resp = api.updateUserData(
            userId = userId,
            itemId = itemId,
            body = body,
            accessToken = accessToken
        )
        if (!resp.isSuccessful) error("Couldn't remove from Continue Watching (${resp.code()})")
        // Evict the HTTP cache so the next Continue Watching fetch isn't served stale.
        runCatching { ApiClient.httpClient.cache?.evictAll() }
    }

    /**
     * Asks the server's PlaybackInfo endpoint about [itemId] and returns the play
     * session id, the transcoding URL made absolute (if the server offered one), and
     * whether direct play or direct stream is supported.
     */
    suspend fun resolvePlayback(
        serverUrl: String,
        itemId: String,
        userId: String,
        accessToken: String,
        startPositionMs: Long = 0L
    ): Result<PlaybackPlan> = runCatching {
        val body = MediaPlaybackInfoBody(
            userId = userId,
            startTimeTicks = startPositionMs.coerceAtLeast(0L) * 10_000L
        )
        val api = apiFor(serverUrl)
        val resp = api.playbackInfo(
            itemId = itemId,
            userId = userId,
            body = body,
            accessToken = accessToken,
            authHeader = authHeaderWithToken(accessToken)
        )
        if (!resp.isSuccessful) error("PlaybackInfo failed (${resp.code()})")
        val info = resp.body() ?: error("PlaybackInfo returned an empty response")
        val source = info.mediaSources.firstOrNull { it.id == itemId } ?: info.mediaSources.firstOrNull()
        val root = normalizeUrl(serverUrl).trimEnd('/')
        // The TranscodingUrl may be a relative path; prepend the server base so
        // the player always gets an absolute URL.
        val absoluteTranscode = source?.transcodingUrl?.let { tx ->
            when {
                tx.startsWith("http://") || tx.startsWith("https://") -> tx
                tx.startsWith("/") -> "$root$tx"
                else -> "$root/$tx"
            }
        }
        Log.w("JellyfinEmbyRepository", "resolvePlayback itemId=$itemId directPlay=${source?.supportsDirectPlay} directStream=${source?.supportsDirectStream} transcodeUrl=$absoluteTranscode")
        PlaybackPlan(
            playSessionId = info.playSessionId,
            transcodeUrl = absoluteTranscode,
            directPlaySupported = source?.supportsDirectPlay == true || source?.supportsDirectStream == true
        )
    }

    /** Builds a static stream URL that serves the item's file as-is. */
    fun streamUrl(serverUrl: String, itemId: String, accessToken: String): String =
        "${normalizeUrl(serverUrl).trimEnd('/')}/Videos/$itemId/stream?static=true&api_key=$accessToken"

    /**
     * Builds an HLS transcode URL for the item: H.264 video, AAC/MP3 audio, at most
     * 1920 wide and two audio channels, optionally starting at [startPositionMs].
     */
    fun transcodeUrl(
        serverUrl: String,
        itemId: String,
        accessToken: String,
        playSessionId: String,
        startPositionMs: Long = 0L
    ): String {
        val root = normalizeUrl(serverUrl).trimEnd('/')
        val startTicks = startPositionMs.coerceAtLeast(0L) * 10_000L
        // PlaySessionId binds this transcode to the session registered with
        // PlaybackInfo so progress reports line up with the transcode job.
        return "$root/Videos/$itemId/master.m3u8" +
            "?api_key=$accessToken" +
            "&MediaSourceId=$itemId" +
            "&PlaySessionId=$playSessionId" +
            "&VideoCodec=h264" +
            "&AudioCodec=aac,mp3" +
            "&VideoBitrate=8000000" +
            "&AudioBitrate=192000" +
            "&MaxWidth=1920" +
            "&TranscodingMaxAudioChannels=2" +
            if (startTicks > 0) "&StartTimeTicks=$startTicks" else ""
    }

    /** Fetches local trailers associated with [itemId]. */
    suspend fun fetchLocalTrailers(
        serverUrl: String,
        userId: String,
        itemId: String,
        accessToken: String
    ): Result<List<MediaItemDto>> = runCatching {
        val api = apiFor(serverUrl)
        val resp = api.localTrailers(userId = userId, itemId = itemId, accessToken = accessToken)
        if (!resp.isSuccessful) error("Couldn't load trailers (${resp.code()})")
        resp.body().orEmpty()
    }

    /**
     * Static-image URL for an item's first backdrop. Returns null when the item
     * has no backdrop tag.
     */
    fun backdropUrl(serverUrl: String, itemId: String, accessToken: String, backdropTags: List<String>?): String? {
        val tag = backdropTags?.firstOrNull() ?: return null
        val root = normalizeUrl(serverUrl).trimEnd('/')
        return "$root/Items/$itemId/Images/Backdrop/0?tag=$tag&maxWidth=1280&quality=85&api_key=$accessToken"
    }

    /**
     * Tagged Primary image URL — use this when the DTO carried `ImageTags.Primary`.
     * Returns null when there is no tag.
     */
    fun imageUrl(serverUrl: String, itemId: String, accessToken: String, imageTag: String?): String? {
        if (imageTag == null) return null
        val root = normalizeUrl(serverUrl).trimEnd('/')
        return "$root/Items/$itemId/Images/Primary?tag=$imageTag&maxHeight=720&quality=90&api_key=$accessToken"
    }

    /**
     * Untagged variants — used as a fallback when a poster should exist but the
     * DTO didn't carry its image tag.
     */
    fun imageUrlUntagged(serverUrl: String, itemId: String, accessToken: String): String {
        val root = normalizeUrl(serverUrl).trimEnd('/')
        return "$root/Items/$itemId/Images/Primary?maxHeight=720&quality=90&api_key=$accessToken"
    }

    fun backdropUrlUntagged(serverUrl: String, itemId: String, accessToken: String): String {
        val root = normalizeUrl(serverUrl).trimEnd('/')
        return "$root/Items/$itemId/Images/Backdrop/0?maxWidth=1280&quality=85&api_key=$accessToken"
    }

    /**
     * Returns the Primary image URL for a poster-shaped tile. For Episodes/Seasons
     * without their own image, falls back to the parent series' poster. For other
     * types the item's own poster is used.
     */
    fun tilePosterUrl(serverUrl: String, item: MediaItemDto, accessToken: String): String? {
        // Series / Movie etc. — their own poster is the right image.
        if (item.type != "Episode" && item.type != "Season") {
            return imageUrl(serverUrl, item.id, accessToken, item.imageTags?.primary)
                ?: imageUrlUntagged(serverUrl, item.id, accessToken)
        }
        // Episode/Season — prefer its own cover when present, otherwise show
        // the parent series poster. Last resort: the untagged URL of the item itself.
        item.imageTags?.primary?.let { return imageUrl(serverUrl, item.id, accessToken, it) }
        item.seriesId?.let { sid ->
            item.seriesPrimaryImageTag?.let { return imageUrl(serverUrl, sid, accessToken, it) }
            return imageUrlUntagged(serverUrl, sid, accessToken)
        }
        return imageUrlUntagged(serverUrl, item.id, accessToken)
    }

    /**
     * Returns an episode THUMBNAIL URL — the episode's own Primary image, otherwise
     * the series' backdrop. Returns null when the item has neither its own image
     * nor a series id.
     */
    fun episodeThumbUrl(serverUrl: String, item: MediaItemDto, accessToken: String): String? {
        item.imageTags?.primary?.let { return imageUrl(serverUrl, item.id, accessToken, it) }
        // No episode-specific art — show the show's backdrop (landscape) so the
        // image stays landscape-shaped.
        item.seriesId?.let { sid -> return backdropUrlUntagged(serverUrl, sid, accessToken) }
        return null
    }

    /** A page of server-side items plus the server's total record count. */
    data class MediaItemsPage(val items: List<MediaItemDto>, val totalRecordCount: Int)

    data class PlaybackPlan(
        val playSessionId: String?,
        /** Absolute transcoding URL from the server, if it offered one. */
        val transcodeUrl: String?,
        /** True when DirectPlay or DirectStream is supported. */
        val directPlaySupported: Boolean
    )
}
