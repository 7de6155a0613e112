package com.alroro.dinotv

/**
 * Only PlayedPercentage can be null; the other fields default to zero or false.
 */
data class MediaUserDataDto(
    val PlaybackPositionTicks: Long = 0,
    val PlayCount: Int = 0,
    val Played: Boolean = false,
    val PlayedPercentage: Double? = null
)
