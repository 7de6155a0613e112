/*
 * Sorts channels by where their stream id sits in a given list, with unlisted ids last.
 */
package com.alroro.dinotv

import kotlin.comparisons.compareValues

private class OrderComparator(private val order: List<Int>) : Comparator<MobileChannelUi> {
    override fun compare(a: MobileChannelUi, b: MobileChannelUi): Int {
        // With order [7, 3], id 3 gets 1 and id 9 gets MAX_VALUE.
        val ia = order.indexOf(a.stream.stream_id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val ib = order.indexOf(b.stream.stream_id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(ia, ib)
    }
}
