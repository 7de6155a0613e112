package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

/** Result of a sign-in: the session token and the signed-in user. */
data class MediaAuthResponse(
    @SerializedName("AccessToken") val accessToken: String = "",
    @SerializedName("User") val user: MediaUserDto = MediaUserDto(),
)
