/*
 * Sorts channels by where their stream id sits in the recent list, with absent ids last.
 */
package com.alroro.dinotv

import kotlin.comparisons.compareValues

private class RecentComparator(private val recent: List<Int>) : Comparator<MobileChannelUi> {
    override fun compare(a: MobileChannelUi, b: MobileChannelUi): Int {
        // With recent [5, 2], id 5 gets 0 and unknown ids tie at MAX_VALUE.
        val ia = recent.indexOf(a.stream.stream_id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val ib = recent.indexOf(b.stream.stream_id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(ia, ib)
    }
}
