/*
 * Gson-mapped per-user playback state: resume position in ticks, play count, played flag and an
 * optional played percentage.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaUserDataDto(
    @SerializedName("PlaybackPositionTicks") val playbackPositionTicks: Long = 0,
    @SerializedName("PlayCount") val playCount: Int = 0,
    @SerializedName("Played") val played: Boolean = false,
    @SerializedName("PlayedPercentage") val playedPercentage: Double? = null
)
