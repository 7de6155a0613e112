/*
 * Pairs a URI with its probe result so the caller can tell which URI passed.
 */
package com.alroro.dinotv

internal suspend fun resolveReachableProbe(uri: String, accessToken: String): Pair<String, Boolean> =
    uri to PlexRepository.probe(uri, accessToken)
