package com.alroro.dinotv

// A single cast or crew member: name, role, type and an optional primary image tag.
data class MediaPersonDto(
    val Name: String = "",
    val Role: String? = null,
    val Type: String = "",
    val Id: String = "",
    val PrimaryImageTag: String? = null
)
