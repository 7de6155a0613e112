/*
 * Orders channels by the first index of their stream id in recent. Ids missing from recent map to
 * Int.MAX_VALUE, so they sort last and compare equal.
 */
package com.alroro.dinotv

import java.util.Comparator

private class RecentStreamComparator(private val recent: List<Int>) : Comparator<GuideChannelUi> {
    override fun compare(a: GuideChannelUi, b: GuideChannelUi): Int {
        val ai = recent.indexOf(a.stream.stream_id).let { if (it == -1) Int.MAX_VALUE else it }
        val bi = recent.indexOf(b.stream.stream_id).let { if (it == -1) Int.MAX_VALUE else it }
        return compareValues(ai, bi)
    }
}
