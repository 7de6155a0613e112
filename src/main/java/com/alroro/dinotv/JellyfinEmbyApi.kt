/*
 * Declares the Retrofit suspend endpoints for a Jellyfin or Emby server: sign-in, browsing
 * libraries and items, session playback reports, played state, user data and playback info.
 * Sign-in sends only the X-Emby-Authorization header and returns the token that every later call
 * sends as X-Emby-Token. The playback reports and PlaybackInfo also send X-Emby-Authorization.
 * Each call returns a Retrofit Response, so a non-2xx reply comes back as an unsuccessful Response
 * rather than as an exception.
 */
package com.alroro.dinotv

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Jellyfin/Emby REST calls; null query values are left out of the request. */
interface JellyfinEmbyApi {
    /**
     * No token exists yet, so only the authorization header and the credentials body go out. The
     * AccessToken in the reply is what the other calls send as X-Emby-Token.
     */
    @POST("Users/AuthenticateByName")
    suspend fun authenticate(
        @Header("X-Emby-Authorization") authorizationHeader: String,
        @Body body: MediaAuthRequest,
    ): Response<MediaAuthResponse>

    @GET("Users/{userId}/Views")
    suspend fun views(@Path("userId") userId: String, @Header("X-Emby-Token") accessToken: String): Response<MediaViewsResponse>

    @GET("Genres")
    suspend fun genres(
        @Query("ParentId") libraryId: String,
        @Query("UserId") userId: String,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<MediaGenresResponse>

    /**
     * ParentId is nullable here, unlike in genres and latestItems. StartIndex and Limit page
     * through the results, and Fields, Genres, SearchTerm, Recursive and IncludeItemTypes narrow
     * or widen what comes back.
     */
    @GET("Users/{userId}/Items")
    suspend fun items(
        @Path("userId") userId: String,
        @Query("ParentId") parentId: String?,
        @Query("SortBy") sortBy: String,
        @Query("SortOrder") sortOrder: String,
        @Header("X-Emby-Token") accessToken: String,
        @Query("Fields") fields: String? = null,
        @Query("Genres") genres: String? = null,
        @Query("StartIndex") startIndex: Int? = null,
        @Query("Limit") limit: Int? = null,
        @Query("SearchTerm") searchTerm: String? = null,
        @Query("Recursive") recursive: Boolean? = null,
        @Query("IncludeItemTypes") includeItemTypes: String? = null,
    ): Response<MediaItemsResponse>

    /**
     * A single item's full record, with no list wrapper around it.
     */
    @GET("Users/{userId}/Items/{itemId}")
    suspend fun itemDetail(
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<MediaItemDto>

    /**
     * seasonId is nullable, so a request can be made with no SeasonId filter.
     */
    @GET("Shows/{seriesId}/Episodes")
    suspend fun episodes(
        @Path("seriesId") seriesId: String,
        @Query("UserId") userId: String,
        @Query("SeasonId") seasonId: String?,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<MediaItemsResponse>

    /**
     * Unlike items, this endpoint's reply is a bare JSON array, so it maps to List<MediaItemDto>
     * rather than MediaItemsResponse.
     */
    @GET("Users/{userId}/Items/Latest")
    suspend fun latestItems(
        @Path("userId") userId: String,
        @Query("ParentId") parentId: String,
        @Query("Limit") limit: Int,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<List<MediaItemDto>>

    /**
     * Takes no ParentId, so it is not scoped to one library the way latestItems is.
     */
    @GET("Users/{userId}/Items/Resume")
    suspend fun continueWatching(
        @Path("userId") userId: String,
        @Query("Limit") limit: Int,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<MediaItemsResponse>

    /**
     * The three session reports share one body type and both headers; they differ only in path:
     * start, progress and stopped.
     */
    @POST("Sessions/Playing")
    suspend fun reportPlaybackStart(
        @Body body: MediaPlaybackProgressInfo,
        @Header("X-Emby-Token") accessToken: String,
        @Header("X-Emby-Authorization") authHeader: String,
    ): Response<Unit>

    @POST("Sessions/Playing/Progress")
    suspend fun reportPlaybackProgress(
        @Body body: MediaPlaybackProgressInfo,
        @Header("X-Emby-Token") accessToken: String,
        @Header("X-Emby-Authorization") authHeader: String,
    ): Response<Unit>

    @POST("Sessions/Playing/Stopped")
    suspend fun reportPlaybackStopped(
        @Body body: MediaPlaybackProgressInfo,
        @Header("X-Emby-Token") accessToken: String,
        @Header("X-Emby-Authorization") authHeader: String,
    ): Response<Unit>

    /**
     * Same path as markUnplayed; only the HTTP verb differs, POST to set the played flag and
     * DELETE to clear it.
     */
    @POST("Users/{userId}/PlayedItems/{itemId}")
    suspend fun markPlayed(
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<Unit>

    @DELETE("Users/{userId}/PlayedItems/{itemId}")
    suspend fun markUnplayed(
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<Unit>

    @POST("Users/{userId}/Items/{itemId}/UserData")
    suspend fun updateUserData(
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
        @Body body: UpdateUserDataRequest,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<Unit>

    /**
     * A POST whose body carries the request details, with the user passed as a query value rather
     * than in the path.
     */
    @POST("Items/{itemId}/PlaybackInfo")
    suspend fun playbackInfo(
        @Path("itemId") itemId: String,
        @Query("UserId") userId: String,
        @Body body: MediaPlaybackInfoBody,
        @Header("X-Emby-Token") accessToken: String,
        @Header("X-Emby-Authorization") authHeader: String,
    ): Response<MediaPlaybackInfoResponse>

    /**
     * Also returns a bare array, like latestItems.
     */
    @GET("Users/{userId}/Items/{itemId}/LocalTrailers")
    suspend fun localTrailers(
        @Path("userId") userId: String,
        @Path("itemId") itemId: String,
        @Header("X-Emby-Token") accessToken: String,
    ): Response<List<MediaItemDto>>
}
