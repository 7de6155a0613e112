/*
 * Holds one snapshot of streams, categories, provider categories, the EPG map by int key and an
 * EPG flag, tagged with a scope string. save writes all six fields, clear resets them, and
 * isWarmFor checks whether the snapshot belongs to a given scope.
 */
package com.alroro.dinotv

/**
 * In-memory guide snapshot for the current scope.
 */
internal object GuideSessionCache {
    @Volatile private var scope: String = ""
    @Volatile var streams: List<LiveStream> = emptyList()
        private set
    @Volatile var categories: List<LiveCategory> = emptyList()
        private set
    @Volatile var providerCategories: List<LiveCategory> = emptyList()
        private set
    @Volatile var epg: Map<Int, List<EpgEntry>> = emptyMap()
        private set
    @Volatile var epgEnabled: Boolean = false
        private set

    /**
     * An empty streams list counts as cold even when the scope matches, so a saved snapshot with
     * no streams is never reported warm.
     */
    fun isWarmFor(forScope: String): Boolean =
        scope == forScope && streams.isNotEmpty()

    fun save(
        scope: String,
        streams: List<LiveStream>,
        categories: List<LiveCategory>,
        providerCategories: List<LiveCategory>,
        epg: Map<Int, List<EpgEntry>>,
        epgEnabled: Boolean
    ) {
        this.scope = scope
        this.streams = streams
        this.categories = categories
        this.providerCategories = providerCategories
        this.epg = epg
        this.epgEnabled = epgEnabled
    }

    fun clear() {
        scope = ""
        streams = emptyList()
        categories = emptyList()
        providerCategories = emptyList()
        epg = emptyMap()
        epgEnabled = false
    }
}
