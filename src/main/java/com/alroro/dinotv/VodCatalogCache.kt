package com.alroro.dinotv

import java.util.concurrent.ConcurrentHashMap

// In-memory VOD/movies/series grid cache, so a screen can show its last
// grid without fetching again. The cached lists are handed out by
// reference.
object VodCatalogCache {

    data class Entry(
        val categories: List<VodCategory>,
        val selectedCategory: String,
        val items: List<VodDisplayItem>,
        val capped: Boolean,
    )

    // Keys are grouped by the part before the first '|'.
    private val store = ConcurrentHashMap<String, Entry>()

    /**
     * An entry with an empty item list counts as a miss and gives null.
     */
    fun get(key: String): Entry? = store[key]?.takeIf { it.items.isNotEmpty() }

    fun save(
        key: String,
        categories: List<VodCategory>,
        selectedCategory: String,
        items: List<VodDisplayItem>,
        capped: Boolean,
    ) {
        // Bounded: drop entries whose key prefix differs from this one.
        val contentType = key.substringBefore('|')
        // Only one prefix is kept at a time. Saving "movies|x" drops every "series|…" key. A key
        // with no '|' uses the whole key as its prefix.
        store.keys.retainAll { it.substringBefore('|') == contentType }
        store[key] = Entry(categories, selectedCategory, items, capped)
    }

    fun clear() = store.clear()
}
