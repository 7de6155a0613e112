/*
 * Loads live categories, and turns any exception into an empty list.
 */
package com.alroro.dinotv

internal class CategoriesLoader(private val activity: GuideActivity) {
    suspend fun load(): List<LiveCategory> = try {
        PlaylistRepository.categories(activity)
    } catch (e: Exception) {
        emptyList()
    }
}
