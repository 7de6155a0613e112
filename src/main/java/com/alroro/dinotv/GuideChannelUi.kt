/*
 * Pairs one live stream with the guide entries shown in its row.
 */
package com.alroro.dinotv

data class GuideChannelUi(
    val stream: LiveStream,
    val programs: List<EpgEntry>
)
