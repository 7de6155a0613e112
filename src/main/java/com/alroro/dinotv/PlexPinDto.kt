/*
 * Holds a pin's numeric id, code and nullable auth token.
 */
package com.alroro.dinotv

data class PlexPinDto(
    val id: Long = 0,
    val code: String = "",
    val authToken: String? = null
)
