/*
 * Declares the Retrofit endpoints for Plex: the PIN sign-in pair and the resource listing use
 * paths relative to the base URL, while the server calls take an absolute URL. Each call returns a
 * Response so callers can check the HTTP status; the PIN, resource and JSON calls carry parsed
 * DTOs, while timeline, continue-watching removal, scrobble and unscrobble return Response<Unit>,
 * where only the status matters.
 */
package com.alroro.dinotv

import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * plex.tv account calls take relative paths; Plex Media Server calls take the full URL the
 * repository builds, token included, and ask for JSON.
 */
interface PlexApi {
    /**
     * The form map becomes the POST body and the header map supplies the client headers.
     */
    @FormUrlEncoded
    @POST("api/v2/pins")
    suspend fun createPin(@HeaderMap headers: Map<String, String>, @FieldMap form: Map<String, String>): Response<PlexPinDto>

    @GET("api/v2/pins/{id}")
    suspend fun checkPin(@Path("id") id: Long, @HeaderMap headers: Map<String, String>): Response<PlexPinDto>

    @GET("api/v2/resources?includeHttps=1&includeRelay=1")
    suspend fun resources(@HeaderMap headers: Map<String, String>): Response<List<PlexResourceDto>>

    @Headers("Accept: application/json") @GET
    suspend fun librarySections(@Url url: String, @Header("X-Plex-Token") token: String): Response<PlexSectionsResponse>

    @Headers("Accept: application/json") @GET
    suspend fun settingsPrefs(@Url url: String, @Header("X-Plex-Token") token: String): Response<PlexPrefsResponse>

    @Headers("Accept: application/json") @GET
    suspend fun metadataList(@Url url: String, @Header("X-Plex-Token") token: String): Response<PlexMetadataResponse>

    @Headers("Accept: application/json") @GET
    suspend fun metadataDetail(@Url url: String, @Header("X-Plex-Token") token: String): Response<PlexMetadataDetailResponse>

    @GET
    suspend fun timeline(@Url url: String, @Header("X-Plex-Token") token: String): Response<Unit>

    @PUT
    suspend fun removeFromContinueWatching(@Url url: String, @Header("X-Plex-Token") token: String): Response<Unit>

    @GET
    suspend fun scrobble(@Url url: String, @Header("X-Plex-Token") token: String): Response<Unit>

    @GET
    suspend fun unscrobble(@Url url: String, @Header("X-Plex-Token") token: String): Response<Unit>
}
