package com.alroro.dinotv

/**
 * Holds the ordered channel list of the current category and the position
 * of the playing channel in it.
 */
object PlayerChannelQueue {
    data class Snapshot(
        val streamIds: IntArray,
        val streamNames: Array<String>,
        val streamIcons: Array<String>,
        val streamUrls: Array<String>,
        val currentIndex: Int,
        val categoryLabel: String,
    )

    /**
     * Snapshots are swapped whole, so readers never see a partly updated one.
     */
    @Volatile
    private var snapshot: Snapshot? = null

    /**
     * streamUrls may be empty while the other arrays are filled.
     */
    fun set(
        streamIds: IntArray,
        streamNames: Array<String>,
        streamIcons: Array<String>,
        streamUrls: Array<String> = emptyArray(),
        currentIndex: Int,
        categoryLabel: String,
    ) {
        snapshot = Snapshot(streamIds, streamNames, streamIcons, streamUrls, currentIndex, categoryLabel)
    }

    fun get(): Snapshot? = snapshot

    fun clear() {
        snapshot = null
    }

    fun updateCurrentIndex(index: Int) {
        // Does nothing when no snapshot has been set.
        snapshot = snapshot?.copy(currentIndex = index)
    }
}
