package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

// A single cast or crew member: name, role, type and an optional primary image tag.
data class MediaPersonDto(
    @SerializedName("Name") val name: String = "",
    @SerializedName("Role") val role: String? = null,
    @SerializedName("Type") val type: String = "",
    @SerializedName("Id") val id: String = "",
    @SerializedName("PrimaryImageTag") val primaryImageTag: String? = null
)
