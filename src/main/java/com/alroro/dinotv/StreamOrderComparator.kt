/*
 * Orders channels by the position of their stream id in order, so order [5, 2] puts 5 before 2.
 * Unlisted ids sort last as equals.
 */
package com.alroro.dinotv

import java.util.Comparator

private class StreamOrderComparator(private val order: List<Int>) : Comparator<GuideChannelUi> {
    override fun compare(a: GuideChannelUi, b: GuideChannelUi): Int {
        val ia = order.indexOf(a.stream.stream_id).let { if (it == -1) Int.MAX_VALUE else it }
        val ib = order.indexOf(b.stream.stream_id).let { if (it == -1) Int.MAX_VALUE else it }
        return compareValues(ia, ib)
    }
}
