package com.alroro.dinotv

/**
 * One media server account profile.
 */
data class MediaServerProfile(
    val id: String,
    val type: String,
    val name: String,
    val serverUrl: String,
    val username: String = "",
    val accessToken: String = "",
    val userId: String = "",
    val connections: List<String> = emptyList(),
)
