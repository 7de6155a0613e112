/*
 * A playback marker with its type label and its start and end offsets.
 */
package com.alroro.dinotv

data class PlexMarkerDto(
    val type: String = "",
    val startTimeOffset: Long = 0,
    val endTimeOffset: Long = 0,
)
