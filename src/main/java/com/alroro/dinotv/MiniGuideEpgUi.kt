/*
 * Preformatted guide text for one mini-guide row plus its progress-bar value.
 */
package com.alroro.dinotv

data class MiniGuideEpgUi(
    val currentTitle: String,
    val currentTime: String,
    val nextTitle: String,
    val progress: Int
)
