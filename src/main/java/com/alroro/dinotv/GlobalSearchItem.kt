/*
 * One search result: display text and image, plus an optional live stream or VOD.
 */
package com.alroro.dinotv

data class GlobalSearchItem(
    val stableId: String,
    val kind: SearchKind,
    val title: String,
    val subtitle: String,
    val image: String = "",
    val liveStream: LiveStream? = null,
    val vod: VodDisplayItem? = null,
    val providerName: String = ""
)
