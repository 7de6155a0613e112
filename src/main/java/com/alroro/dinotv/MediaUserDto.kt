package com.alroro.dinotv

/**
 * A missing Id or Name defaults to an empty string, never null.
 */
data class MediaUserDto(
    val Id: String = "",
    val Name: String = ""
)
