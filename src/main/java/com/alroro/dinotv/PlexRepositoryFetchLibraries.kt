package com.alroro.dinotv

import retrofit2.Response

/** Library sections. */
suspend fun PlexRepository.fetchLibraries(url: String, accessToken: String): Response<PlexSectionsResponse> =
    api.librarySections(url, accessToken)
