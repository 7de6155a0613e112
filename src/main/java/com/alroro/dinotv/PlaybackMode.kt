package com.alroro.dinotv

/**
 * Buffer presets applied to the player's load control, which decides how much
 * of the stream is fetched and held in advance.
 *
 *   - [FAST]     small buffers.
 *   - [BALANCED] medium buffers.
 *   - [STABLE]   large buffers.
 */
enum class PlaybackMode(
    val displayName: String,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val playbackBufferMs: Int,
    val rebufferMs: Int,
) {
    /**
     * Every preset keeps playback ≤ min, rebuffer ≤ min and min ≤ max. DefaultLoadControl's
     * builder throws if any of these is broken.
     */
    FAST("Fast", minBufferMs = 1_500, maxBufferMs = 8_000, playbackBufferMs = 500, rebufferMs = 1_000),

    BALANCED("Balanced", minBufferMs = 4_000, maxBufferMs = 18_000, playbackBufferMs = 1_000, rebufferMs = 2_000),

    STABLE("Stable", minBufferMs = 8_000, maxBufferMs = 30_000, playbackBufferMs = 2_000, rebufferMs = 4_000),
}
