/*
 * Wraps a single tag string, which defaults to empty when none is given.
 */
package com.alroro.dinotv

data class PlexTagDto(
    val tag: String = ""
)
