package com.alroro.dinotv

import retrofit2.Response

/** Library sections. */
suspend fun PlexRepository.fetchGenres(url: String, accessToken: String): Response<PlexSectionsResponse> =
    api.librarySections(url, accessToken)
