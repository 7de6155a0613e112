/*
 * Probes every candidate URI at once and returns the first one in list order that answered
 * reachable, or null if none did.
 */
package com.alroro.dinotv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.resolveReachableAwait(
    others: List<String>,
    accessToken: String,
): String? {
    val results =
        others
            .map { uri -> async { resolveReachableProbe(uri, accessToken) } }
            .awaitAll()
    // Order follows the input list, not completion time, so earlier URIs win; an empty list yields
    // null.
    return results.firstOrNull { it.second }?.first
}
