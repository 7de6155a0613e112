/*
 * Searches all given libraries concurrently for one term and returns one result list per library,
 * in input order.
 */
package com.alroro.dinotv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.searchAllLibrariesAsync(
    libs: List<PlexDirectoryDto>,
    repository: PlexRepository,
    serverUrl: String,
    accessToken: String,
    term: String,
    limit: Int,
): List<List<PlexMetadataDto>> =
    libs
        .map { lib ->
            async { searchLibraryAsync(repository, serverUrl, lib, accessToken, term, limit) }
        }.awaitAll()
