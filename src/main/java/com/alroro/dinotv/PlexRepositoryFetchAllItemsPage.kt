/*
 * Returns one page of metadata through api.metadataList, passing the token along.
 */
package com.alroro.dinotv

import retrofit2.Response

suspend fun PlexRepository.fetchAllItemsPage(url: String, accessToken: String): Response<PlexMetadataResponse> =
    api.metadataList(url, accessToken)
