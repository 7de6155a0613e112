package com.alroro.dinotv

/**
 * Breaks ties of [base] by sorting stream names A-Z, ignoring case.
 */
internal class StreamNameTieBreakComparator(
    private val base: Comparator<LiveStream>
) : Comparator<LiveStream> {
    override fun compare(a: LiveStream, b: LiveStream): Int {
        val primary = base.compare(a, b)
        // If base ties and the names match ignoring case, the result is still 0.
        return if (primary != 0) primary
        else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
