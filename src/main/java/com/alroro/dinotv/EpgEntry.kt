/*
 * Holds one guide programme's text, time strings and channel id.
 */
package com.alroro.dinotv

data class EpgEntry(
    val title: String = "",
    val description: String = "",
    val start: String = "",
    val end: String = "",
    val channelId: String = ""
)
