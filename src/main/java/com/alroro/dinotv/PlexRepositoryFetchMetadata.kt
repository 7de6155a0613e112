package com.alroro.dinotv

import retrofit2.Response

/** Metadata list. */
suspend fun PlexRepository.fetchMetadata(url: String, accessToken: String): Response<PlexMetadataResponse> =
    api.metadataList(url, accessToken)
