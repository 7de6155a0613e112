/*
 * Returns the raw metadata detail Response for the URL through api.metadataDetail.
 */
package com.alroro.dinotv

import retrofit2.Response

suspend fun PlexRepository.fetchPlaybackInfo(url: String, accessToken: String): Response<PlexMetadataDetailResponse> =
    api.metadataDetail(url, accessToken)
