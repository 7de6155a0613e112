package com.alroro.dinotv

/**
 * Any thrown error yields an empty list, indistinguishable from having no categories.
 */
internal suspend fun loadCategories(activity: MobileGuideActivity): List<LiveCategory> = try {
    PlaylistRepository.categories(activity)
} catch (_: Throwable) {
    emptyList()
}
