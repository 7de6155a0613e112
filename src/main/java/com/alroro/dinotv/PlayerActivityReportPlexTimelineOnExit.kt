package com.alroro.dinotv

import android.util.Log

internal suspend fun reportPlexTimelineOnExit(
    serverUrl: String,
    ratingKey: String,
    token: String,
    position: Long,
    duration: Long
) {
    // Always reports the "stopped" state; a failed report is logged and not rethrown.
    PlexRepository.reportTimeline(
        serverUrl,
        ratingKey,
        token,
        "stopped",
        position,
        duration
    ).onFailure { Log.w("PlayerActivity", "Plex exit timeline report failed", it) }
}
