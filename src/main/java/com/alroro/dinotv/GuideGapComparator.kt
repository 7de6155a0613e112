/*
 * Orders triples by their Long component in ascending order, ignoring the Int and the String.
 */
package com.alroro.dinotv

import java.util.Comparator

private class GuideGapComparator : Comparator<Triple<Int, Long, String>> {
    override fun compare(a: Triple<Int, Long, String>, b: Triple<Int, Long, String>): Int =
        compareValues(a.second, b.second)
}
