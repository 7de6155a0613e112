/*
 * Lists the search categories, each with its display label.
 */
package com.alroro.dinotv

enum class SearchKind(val label: String) {
    LIVE("Live TV"),
    PROGRAM("Programs"),
    MOVIE("Movies"),
    SERIES("TV Shows"),
    FAVORITE("Favorites"),
    RECENT("Recent"),
}
