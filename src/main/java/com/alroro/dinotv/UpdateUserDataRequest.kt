/*
 * Gson request body carrying an item's playback position in ticks, played flag and played
 * percentage.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class UpdateUserDataRequest(
    @SerializedName("PlaybackPositionTicks") val playbackPositionTicks: Long = 0,
    @SerializedName("Played") val played: Boolean = false,
    @SerializedName("PlayedPercentage") val playedPercentage: Double = 0.0
)
