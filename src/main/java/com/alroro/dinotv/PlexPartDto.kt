/*
 * Media part holding a key string, empty when absent.
 */
package com.alroro.dinotv

data class PlexPartDto(
    val key: String = ""
)
