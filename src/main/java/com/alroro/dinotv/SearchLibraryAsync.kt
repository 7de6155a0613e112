/*
 * Searches one library by its key and turns a failed Result into an empty list, so one failing
 * library leaves the others' results intact.
 */
package com.alroro.dinotv

internal suspend fun searchLibraryAsync(
    repository: PlexRepository,
    serverUrl: String,
    lib: PlexDirectoryDto,
    accessToken: String,
    term: String,
    limit: Int,
): List<PlexMetadataDto> =
    repository
        .searchLibrary(
            serverUrl,
            lib.key,
            accessToken,
            term,
            limit,
        ).getOrElse { emptyList() }
