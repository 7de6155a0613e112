package com.alroro.dinotv

import android.util.Log

/**
 * Failures are only logged as warnings, never rethrown, so callers continue regardless.
 */
internal suspend fun reportPlexTimeline(
    serverUrl: String,
    ratingKey: String,
    token: String,
    state: String,
    position: Long,
    duration: Long
) {
    PlexRepository.reportTimeline(
        serverUrl,
        ratingKey,
        token,
        state,
        position,
        duration
    ).onFailure { Log.w("PlayerActivity", "Plex timeline report failed", it) }
}
