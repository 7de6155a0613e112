package com.alroro.dinotv

/**
 * Both fields are nullable, so a missing Url or Name stays null.
 */
data class MediaUrlDto(
    val Url: String? = null,
    val Name: String? = null
)
