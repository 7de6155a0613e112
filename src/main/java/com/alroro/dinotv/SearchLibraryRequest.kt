/*
 * Sends a metadata list request for the given URL and access token through the shared API client.
 */
package com.alroro.dinotv

internal suspend fun searchLibraryRequest(
    url: String,
    accessToken: String,
) = PlexRepository.api.metadataList(url, accessToken)
