/*
 * Returns the server's settings prefs through api.settingsPrefs as a raw Response.
 */
package com.alroro.dinotv

import retrofit2.Response

suspend fun PlexRepository.fetchCollectionModeValue(url: String, accessToken: String): Response<PlexPrefsResponse> =
    api.settingsPrefs(url, accessToken)
