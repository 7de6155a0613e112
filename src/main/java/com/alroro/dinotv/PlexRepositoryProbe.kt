/*
 * Checks reachability with an authenticated GET to the identity path on the IO dispatcher; any 2xx
 * status counts as reachable.
 */
package com.alroro.dinotv

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/** "Is this Plex server reachable at [baseUri]?" (hits its `/identity`). */
suspend fun PlexRepository.probe(baseUri: String, accessToken: String): Boolean = withContext(Dispatchers.IO) {
    // Any thrown error, such as a bad URL or a network failure, becomes false.
    runCatching {
        val base = baseUri.trimEnd('/')
        val request = Request.Builder()
            .url("$base/identity")
            .header("X-Plex-Token", accessToken)
            .header("X-Plex-Client-Identifier", CLIENT_IDENTIFIER)
            .header("Accept", "application/json")
            .get()
            .build()
        // use closes the response, since only its status is read.
        FirebasePerfOkHttpClient.execute(probeClient.newCall(request)).use { resp -> resp.isSuccessful }
    }.getOrDefault(false)
}
