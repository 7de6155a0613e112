package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

/** Body of a username/password sign-in; the password may be empty. */
data class MediaAuthRequest(
    @SerializedName("Username") val username: String,
    @SerializedName("Pw") val password: String,
)
