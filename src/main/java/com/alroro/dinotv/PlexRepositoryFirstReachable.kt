package com.alroro.dinotv

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Probe all of [ordered] concurrently and return the first reachable URI in list order, or null if
 * none answer. All probes are awaited before choosing, so the list order decides, not finish order.
 */
internal suspend fun firstReachable(ordered: List<PlexConnectionDto>, accessToken: String): String? =
    coroutineScope {
        // Waits for every probe, so the slowest candidate sets the latency; an empty list yields
        // null.
        val results = ordered
            .map { async { probeConnection(it, accessToken) } }
            .awaitAll() // index-parallel to `ordered`, so firstOrNull below honours priority
        results.firstOrNull { it.second }?.first
    }
