/*
 * Maps a num of 0 or below to Int.MAX_VALUE, so a stream numbered 5 sorts before one numbered 0.
 */
package com.alroro.dinotv

/** Numbered-before-unnumbered, then by channel number ascending. */
internal class StreamNumberComparator : Comparator<LiveStream> {
    override fun compare(a: LiveStream, b: LiveStream): Int {
        val na = if (a.num > 0) a.num else Int.MAX_VALUE
        val nb = if (b.num > 0) b.num else Int.MAX_VALUE
        return compareValues(na, nb)
    }
}
