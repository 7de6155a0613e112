package com.alroro.dinotv

/**
 * All fields have defaults, so an empty request means position 0, unplayed, 0%.
 */
data class UpdateUserDataRequest(
    val PlaybackPositionTicks: Long = 0,
    val Played: Boolean = false,
    val PlayedPercentage: Double = 0.0
)
