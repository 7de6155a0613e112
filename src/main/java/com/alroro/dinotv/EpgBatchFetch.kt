/*
 * Loads EPG for a batch of stream ids concurrently, with one async on the IO dispatcher per id.
 */
package com.alroro.dinotv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Results keep the batch's order.
 */
suspend fun GuideActivity.fetchBatch(
    scope: CoroutineScope,
    batch: List<Int>,
    windowStart: Long
): List<Pair<Int, List<EpgEntry>?>> =
    batch.map { streamId ->
        scope.async(Dispatchers.IO) { loadEpgForStream(streamId, windowStart) }
    }.awaitAll()
