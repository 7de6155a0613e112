/*
 * Holds one provider's connection settings; any field not supplied defaults to an empty string.
 */
package com.alroro.dinotv

data class ProviderProfile(
    val id: String,
    val name: String,
    val type: String,
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val xmlTvUrl: String = "",
)
