/*
 * Holds one resource entry with its name, product, ownership flag, access token and list of
 * connections.
 */
package com.alroro.dinotv

data class PlexResourceDto(
    val name: String = "",
    val product: String = "",
    val provides: String = "",
    val owned: Boolean = false,
    val accessToken: String = "",
    val connections: List<PlexConnectionDto> = emptyList(),
)
