/*
 * Holds one channel row's stream, guide text, progress percent and favorite flag.
 */
package com.alroro.dinotv

data class ChannelUi(
    val stream: LiveStream,
    val epgText: String = "Loading guide…",
    val progress: Int = 0,
    val favorite: Boolean = false
)
