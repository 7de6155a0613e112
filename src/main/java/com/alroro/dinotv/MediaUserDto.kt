/*
 * Gson-mapped user id and name, each defaulting to an empty string.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaUserDto(
    @SerializedName("Id") val id: String = "",
    @SerializedName("Name") val name: String = ""
)
