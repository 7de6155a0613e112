/*
 * Saves the chosen PlaybackMode in private shared preferences and turns it into a
 * DefaultLoadControl; the mode is read when createLoadControl is called, so a change applies only
 * to load controls built afterwards.
 */
package com.alroro.dinotv

import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl

object PlaybackTuning {
    private const val PREFS = "dino_tv_playback"
    private const val KEY_MODE = "mode"

    /** Defaults to [PlaybackMode.FAST] when nothing valid is stored. */
    fun getMode(context: Context): PlaybackMode {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, PlaybackMode.FAST.name)
        // A stored name that matches no enum entry makes valueOf throw, and the code then falls
        // back to FAST.
        return runCatching { PlaybackMode.valueOf(stored ?: PlaybackMode.FAST.name) }
            .getOrDefault(PlaybackMode.FAST)
    }

    fun setMode(context: Context, mode: PlaybackMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode.name).apply()
    }

    fun createLoadControl(context: Context): DefaultLoadControl {
        val mode = getMode(context)

        // The arguments map in order to minimum, maximum, start and after-rebuffer durations, so
        // with BALANCED playback starts once 1 s is buffered.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                mode.minBufferMs,
                mode.maxBufferMs,
                mode.playbackBufferMs,
                mode.rebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }
}
