package com.alroro.dinotv

import android.content.Context
import android.content.SharedPreferences

/**
 * EPG auto-refresh schedule. [intervalHours] is the periodic refresh cadence (0 = off).
 */
object EpgAutoRefresh {
    private const val KEY_HOURS = "epg_auto_refresh_hours"

    /** Choices for the settings picker; 0 disables auto-refresh. */
    val CHOICE_HOURS = intArrayOf(0, 1, 2, 4, 6, 12)

    /** Interval between refresh checks (15 minutes). */
    const val CHECK_INTERVAL_MS = 15 * 60_000L

    /** Age above which data counts as stale at launch (4h). */
    const val STALE_LAUNCH_MS = 4 * 60 * 60_000L

    private fun uiPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)

    fun intervalHours(context: Context): Int = uiPrefs(context).getInt(KEY_HOURS, 0)

    fun setIntervalHours(context: Context, hours: Int) {
        uiPrefs(context).edit().putInt(KEY_HOURS, hours).apply()
    }

    fun label(hours: Int): String = when {
        hours <= 0 -> "Off"
        hours == 1 -> "Every hour"
        else -> "Every $hours hours"
    }

    /** True when [ageMs] exceeds the configured interval. */
    fun isIntervalDue(context: Context, ageMs: Long?): Boolean {
        val hours = intervalHours(context)
        // Zero, or any negative stored value, disables the interval check.
        if (hours <= 0) return false
        // Strictly greater: at 4 hours the limit is 14,400,000 ms, and an age of exactly that is
        // not yet due. The 60L keeps the product in Long. A null age is never due.
        return ageMs != null && ageMs > hours * 60L * 60_000L
    }

    /** Launch staleness check (independent of the configured periodic interval). */
    fun isStaleForLaunch(ageMs: Long?): Boolean = ageMs != null && ageMs > STALE_LAUNCH_MS
}
