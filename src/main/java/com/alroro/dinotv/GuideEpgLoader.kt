/*
 * Fetches EPG for the needed stream ids in batches of eight. Successes go into epgCache, and each
 * id's epgInFlight marker is cleared once its result arrives. Before each batch, a generation
 * check stops the work if refreshGeneration has moved on.
 */
package com.alroro.dinotv

import android.util.Log
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

suspend fun GuideActivity.loadEpgChunks(
    needed: List<Int>,
    fetchGeneration: Int,
    windowStart: Long
) {
    var cached = 0
    var failed = 0
    for (batch in needed.chunked(8)) {
        // A newer refresh started: release the in-flight markers and stop.
        if (fetchGeneration != refreshGeneration) {
            needed.forEach { epgInFlight.remove(it) }
            return
        }

        val results = coroutineScope { fetchBatch(this, batch, windowStart) }
        for ((streamId, programs) in results) {
            if (programs != null) {
                epgCache[streamId] = programs
                cached++
            } else {
                failed++
            }
            epgInFlight.remove(streamId)
        }
        delay(15L)
    }
    Log.w(
        "GuideEpg",
        "fetch done: cached=$cached failed=$failed gen=$fetchGeneration/$refreshGeneration"
    )

    // If the generation changed during the last batch, the cache is still filled but the rows are
    // not rebuilt.
    if (fetchGeneration == refreshGeneration) {
        refreshRowsFromEpgCache()
    }
}

internal suspend fun fetchEpgForStreams(
    streamIds: List<Int>,
    generation: Int,
    activity: GuideActivity,
    guideStart: Long,
) = activity.loadEpgChunks(streamIds, generation, guideStart)
