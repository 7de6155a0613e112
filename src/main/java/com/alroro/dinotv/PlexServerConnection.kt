/*
 * Bundles a server's name, URL, access token and any known connections.
 */
package com.alroro.dinotv

data class PlexServerConnection(
    val name: String,
    val serverUrl: String,
    val accessToken: String,
    val allConnections: List<PlexConnectionDto> = emptyList()
)
