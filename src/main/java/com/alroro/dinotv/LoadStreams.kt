/*
 * Returns streams as a Result; any throwable, including cancellation, becomes a failure.
 */
package com.alroro.dinotv

@JvmName("MobileGuideActivityLoadStreams")
internal suspend fun loadStreams(activity: MobileGuideActivity): Result<List<LiveStream>> = runCatching { PlaylistRepository.streams(activity) }
