package com.alroro.dinotv

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any thrown error other than cancellation yields an empty list, indistinguishable from having no categories.
 */
internal suspend fun loadCategories(activity: MobileGuideActivity): List<LiveCategory> = try {
    PlaylistRepository.categories(activity)
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    emptyList()
}
