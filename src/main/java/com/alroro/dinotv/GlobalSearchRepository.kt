/*
 * Builds and caches a per-provider search list of live channels, favorite and recently watched
 * channels, and guide programs, and runs word-matched movie or series searches over the VOD
 * catalog. load() serves the cached list while its scope key matches the active provider;
 * otherwise it builds one under a mutex and caches it only when the stream list loaded. VOD search
 * fetches categories and searches them in parallel until the match cap is reached. Without
 * categories, it scans a flat catalog held through a SoftReference. Every cache is tied to a scope
 * string, and invalidate() clears all of them at once.
 */
package com.alroro.dinotv

import android.content.Context
import java.lang.ref.SoftReference
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal object GlobalSearchRepository {
    /**
     * A flat catalog larger than this is still returned but is not cached, so a very large list is
     * fetched again on each search instead of being retained.
     */
    private const val FLAT_VOD_CACHE_CAP = 50_000
    /**
     * Searches stop adding results once this many matches have been collected.
     */
    private const val MAX_VOD_SEARCH_MATCHES = 200

    /**
     * The built search list, served only while cachedScope equals the current scope key.
     */
    @Volatile
    private var cachedItems: List<GlobalSearchItem>? = null

    @Volatile
    private var cachedScope: String = ""
    /**
     * Serializes build() so that concurrent load() calls do not build the list twice.
     */
    private val loadMutex = Mutex()

    // Set by build() under loadMutex; false when the stream list could not be loaded.
    @Volatile
    private var lastBuildComplete = true

    /**
     * Category lists are kept per content type and are valid only for vodCatScope.
     */
    @Volatile
    private var vodMovieCats: List<VodCategory>? = null

    @Volatile
    private var vodSeriesCats: List<VodCategory>? = null

    @Volatile
    private var vodCatScope: String = ""

    // Flattened catalog used as the search pool when no categories exist. Held via SoftReference so
    // the GC may reclaim it; if collected it is simply rebuilt on the next search.
    @Volatile
    private var vodFlatMovies: SoftReference<List<VodDisplayItem>>? = null

    @Volatile
    private var vodFlatSeries: SoftReference<List<VodDisplayItem>>? = null

    @Volatile
    private var vodFlatScope: String = ""
    /**
     * Serializes flat catalog fetches, so a collected or missing list is fetched once rather than
     * once per caller.
     */
    private val flatMutex = Mutex()

    /**
     * Uses the trimmed active profile id, or the session type when that id is blank; for example,
     * a blank id in an m3u session gives "m3u".
     */
    private fun scopeKey(context: Context): String = ProviderProfileStore.activeId(context).trim()
        .ifBlank { Session.type(context) }

    /**
     * Uses the active profile's name if it is non-blank; otherwise falls back to a generic label
     * chosen by session type.
     */
    internal fun providerLabel(context: Context): String {
        val activeId = ProviderProfileStore.activeId(context)
        val profile = ProviderProfileStore.all(context).firstOrNull { it.id == activeId }
        return profile?.name.orEmpty().ifBlank {
            when (Session.type(context)) {
                "xtream" -> "Xtream Codes"
                "m3u" -> "M3U Playlist"
                else -> "Current provider"
            }
        }
    }

    /**
     * Clears every cache and its scope, so the next load, category or flat-catalog call fetches
     * again.
     */
    fun invalidate() {
        cachedItems = null
        cachedScope = ""
        vodMovieCats = null
        vodSeriesCats = null
        vodCatScope = ""
        vodFlatMovies = null
        vodFlatSeries = null
        vodFlatScope = ""
    }

    /**
     * Non-suspending peek that returns null instead of building when nothing is cached for the
     * current scope.
     */
    fun cachedOrNull(context: Context): List<GlobalSearchItem>? = cachedItems?.takeIf { cachedScope == scopeKey(context) }

    suspend fun load(context: Context, forceRefresh: Boolean = false): List<GlobalSearchItem> {
        val scope = scopeKey(context)
        // Lock-free fast path; forceRefresh bypasses both this check and the one inside the lock.
        if (!forceRefresh) cachedItems?.takeIf { cachedScope == scope }?.let { return it }
        return loadMutex.withLock {
            // Checked again after acquiring the lock, because another caller may have finished a
            // build while this one waited.
            if (!forceRefresh) cachedItems?.takeIf { cachedScope == scope }?.let { return@withLock it }
            build(context).also {
                // An incomplete build is returned to the caller but not cached, so the next load()
                // retries the stream list.
                if (lastBuildComplete) {
                    cachedItems = it
                    cachedScope = scope
                }
            }
        }
    }

    private suspend fun build(context: Context): List<GlobalSearchItem> = withContext(Dispatchers.IO) {
        val label = providerLabel(context)
        // If the stream list cannot be loaded, the result has no channel or program entries rather
        // than an error, and load() does not cache that result.
        val streamsResult = runCatching { PlaylistRepository.streams(context) }
        // load() reads this flag right after build() returns, while still holding loadMutex.
        lastBuildComplete = streamsResult.isSuccess
        val channels = streamsResult.getOrDefault(emptyList())
        val favorites = FavoritesStore.ids(context)
        // Maps each recent id to its position; for ids [7, 3], channel 7 gets 0 and is shown as
        // "#1", and channel 3 is shown as "#2".
        val recentPositions = RecentStore.ids(context).withIndex().associate { indexed -> indexed.value to indexed.index }
        val items = mutableListOf<GlobalSearchItem>()

        // Each channel always yields a LIVE entry, plus FAVORITE and RECENT entries when they
        // apply; the distinct stableId prefixes keep these entries apart.
        channels.forEach { channel ->
            val channelNumber = channel.num.takeIf { it > 0 } ?: channel.stream_id
            items.add(
                GlobalSearchItem(
                    stableId = "live_${channel.stream_id}",
                    kind = SearchKind.LIVE,
                    title = channel.name,
                    subtitle = listOf("Channel $channelNumber", label).joinToString(" • "),
                    image = channel.stream_icon,
                    liveStream = channel,
                    providerName = label
                )
            )
            if (channel.stream_id in favorites) {
                items.add(
                    GlobalSearchItem(
                        stableId = "fav_${channel.stream_id}",
                        kind = SearchKind.FAVORITE,
                        title = channel.name,
                        subtitle = "Favorite channel • $label",
                        image = channel.stream_icon,
                        liveStream = channel,
                        providerName = label
                    )
                )
            }
            recentPositions[channel.stream_id]?.let { position ->
                items.add(
                    GlobalSearchItem(
                        stableId = "recent_${channel.stream_id}",
                        kind = SearchKind.RECENT,
                        title = channel.name,
                        subtitle = "Recently watched #${position + 1} • $label",
                        image = channel.stream_icon,
                        liveStream = channel,
                        providerName = label
                    )
                )
            }
        }

        // Guide entries come only from the first 48 channels, with at most 4 fetches running at
        // once and 8 listings requested per channel.
        val epgCandidates = channels.take(48)
        val semaphore = Semaphore(4)
        coroutineScope {
            // awaitAll keeps input order, so program entries follow channel order and are appended
            // after all channel entries.
            epgCandidates.map { channel ->
                async {
                    semaphore.withPermit {
                        // A failed fetch yields an empty listing, so one channel's error does not
                        // stop the others.
                        val listings = runCatching {
                            PlaylistRepository.epg(context, channel.stream_id, 8)
                        }.getOrDefault(ShortEpgResponse()).epg_listings
                        channel to listings
                    }
                }
            }.awaitAll().forEach { (channel, listings) ->
                listings.forEachIndexed { index, program ->
                    val timeRange = listOf(
                        EpgUtils.formatTime(context, program.start),
                        EpgUtils.formatTime(context, program.end)
                    ).filter { it.isNotBlank() }.joinToString(" – ")
                    // Blank start or end times are dropped before joining, so the range may show a
                    // single time or nothing.
                    val title = EpgUtils.decode(program.title).ifBlank { "No guide information" }
                    // The listing index and start time are part of the id, so programs from the
                    // same channel stay distinct.
                    items.add(
                        GlobalSearchItem(
                            stableId = "program_${channel.stream_id}_${index}_${program.start}",
                            kind = SearchKind.PROGRAM,
                            title = title,
                            subtitle = listOf(channel.name, timeRange, label)
                                .filter { it.isNotBlank() }
                                .joinToString(" • "),
                            image = channel.stream_icon,
                            liveStream = channel,
                            providerName = label
                        )
                    )
                }
            }
        }
        items
    }

    /**
     * A change of scope discards both category lists. A failed fetch is stored as an empty list
     * and reused until the scope changes or invalidate() runs.
     */
    internal suspend fun vodCategoriesFor(context: Context, series: Boolean): List<VodCategory> {
        val scope = scopeKey(context)
        if (vodCatScope != scope) {
            vodMovieCats = null
            vodSeriesCats = null
            vodCatScope = scope
        }
        (if (series) vodSeriesCats else vodMovieCats)?.let { return it }
        val fetched = runCatching { VodRepository.categories(context, series) }.getOrDefault(emptyList())
        if (series) vodSeriesCats = fetched else vodMovieCats = fetched
        return fetched
    }

    /**
     * Uses the same double-checked pattern as load(): an unlocked read first, then a second check
     * under flatMutex. A reference cleared by the GC counts as a miss.
     */
    internal suspend fun flatCatalogFor(context: Context, series: Boolean): List<VodDisplayItem> {
        val scope = scopeKey(context)
        if (vodFlatScope != scope) {
            vodFlatMovies = null
            vodFlatSeries = null
            vodFlatScope = scope
        }
        (if (series) vodFlatSeries else vodFlatMovies)?.get()?.let { return it }
        return flatMutex.withLock {
            if (vodFlatScope != scope) {
                vodFlatMovies = null
                vodFlatSeries = null
                vodFlatScope = scope
            }
            (if (series) vodFlatSeries else vodFlatMovies)?.get()?.let { return@withLock it }
            // Cancellation is rethrown so that the coroutine is still cancelled. Any other
            // exception yields an empty list, which is not cached.
            val flat = try {
                VodRepository.catalog(context, series, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                emptyList()
            }
            // Only non-empty lists within the cap are cached; for example, a 60,000-item catalog
            // is returned but fetched again next time.
            if (flat.isNotEmpty() && flat.size <= FLAT_VOD_CACHE_CAP) {
                val reference = SoftReference(flat)
                if (series) vodFlatSeries = reference else vodFlatMovies = reference
            }
            flat
        }
    }

    /**
     * The stableId prefix follows the type, for example "movie_42" or "series_42". Blank subtitle
     * parts are dropped before joining.
     */
    internal fun vodResult(item: VodDisplayItem, series: Boolean, providerName: String) = GlobalSearchItem(
        stableId = "${if (series) "series" else "movie"}_${item.id}",
        kind = if (series) SearchKind.SERIES else SearchKind.MOVIE,
        title = item.name,
        subtitle = listOf(item.subtitle, providerName).filter { it.isNotBlank() }.joinToString(" • "),
        image = item.image,
        vod = item,
        providerName = providerName
    )

    suspend fun searchVod(context: Context, query: String, series: Boolean): List<GlobalSearchItem> =
        withContext(Dispatchers.IO) {
            // VOD search runs only for xtream sessions; every other session type gets no results.
            if (Session.type(context) != "xtream") return@withContext emptyList()
            val needle = query.trim().lowercase()
            // For example, "  Star  Wars " gives ["star", "wars"]. An item matches when every
            // token appears anywhere in its lowercased name and subtitle, in any order.
            val tokens = needle.split(Regex("\\s+")).filter { it.isNotBlank() }
            if (tokens.isEmpty()) return@withContext emptyList()
            val label = providerLabel(context)
            // Synchronized because coroutines launched on IO threads add to this list
            // concurrently.
            val matches = Collections.synchronizedList(mutableListOf<GlobalSearchItem>())
            fun matchesItem(item: VodDisplayItem): Boolean {
                val hay = "${item.name} ${item.subtitle}".lowercase()
                return tokens.all { hay.contains(it) }
            }

            val categories = vodCategoriesFor(context, series)
            if (categories.isNotEmpty()) {
                // Grouped path: search categories with bounded parallelism, stopping at the match cap.
                val semaphore = Semaphore(3)
                coroutineScope {
                    // The cap is checked before launching, on start, after getting a permit and
                    // before each item, so pending categories skip their fetch once the cap is
                    // reached.
                    categories.forEach { category ->
                        if (matches.size >= MAX_VOD_SEARCH_MATCHES) return@forEach
                        launch {
                            if (matches.size >= MAX_VOD_SEARCH_MATCHES) return@launch
                            // Categories with a null or blank id are skipped.
                            val categoryId = category.category_id?.takeIf { it.isNotBlank() } ?: return@launch
                            semaphore.withPermit {
                                if (matches.size >= MAX_VOD_SEARCH_MATCHES) return@withPermit
                                val items = runCatching { VodRepository.catalog(context, series, categoryId) }
                                    .getOrDefault(emptyList())
                                for (item in items) {
                                    if (matches.size >= MAX_VOD_SEARCH_MATCHES) break
                                    if (matchesItem(item)) matches.add(vodResult(item, series, label))
                                }
                            }
                        }
                    }
                }
            } else {
                // No categories: search the flat cached catalog.
                for (item in flatCatalogFor(context, series)) {
                    if (matches.size >= MAX_VOD_SEARCH_MATCHES) break
                    if (matchesItem(item)) matches.add(vodResult(item, series, label))
                }
            }
            // Returns a plain copy so callers never hold the synchronized wrapper.
            matches.toList()
        }
}
