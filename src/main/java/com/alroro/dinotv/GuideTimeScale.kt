/*
 * Converts times and durations to pixel sizes on the guide timeline at 220 dp per half hour,
 * scaled by display density.
 */
package com.alroro.dinotv

import kotlin.math.roundToInt

object GuideTimeScale {
    const val CHANNEL_COLUMN_WIDTH_DP = 260
    const val HALF_HOUR_WIDTH_DP = 220
    const val MIN_PROGRAM_WIDTH_DP = 72
    const val MAX_PROGRAM_WIDTH_DP = 1_760
    const val GUIDE_HOURS = 8

    fun roundedHalfHourStart(now: Long = System.currentTimeMillis()): Long =
        now - (now % 1_800_000L)

    fun durationWidthPx(durationMs: Long, density: Float): Int {
        val boundedMs = durationMs.coerceIn(60_000L, GUIDE_HOURS * 60L * 60_000L)
        // Example: 45 minutes gives 330 dp; 1 minute gives about 7 dp, raised to 72; 8 hours gives
        // 3,520 dp, capped at 1,760.
        val dp = boundedMs / 60_000.0 / 30.0 * HALF_HOUR_WIDTH_DP
        return (dp.roundToInt().coerceIn(MIN_PROGRAM_WIDTH_DP, MAX_PROGRAM_WIDTH_DP) * density).roundToInt()
    }

    fun timeOffsetPx(timestamp: Long, guideStartMs: Long, density: Float): Int {
        val deltaMs = (timestamp - guideStartMs).coerceAtLeast(0L)
        val dp = deltaMs / 60_000.0 / 30.0 * HALF_HOUR_WIDTH_DP
        return (dp * density).roundToInt()
    }
}
