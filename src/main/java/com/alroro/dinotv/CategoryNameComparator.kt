package com.alroro.dinotv

/** All categories sorted A-Z by display name. */
internal class CategoryNameComparator : Comparator<LiveCategory> {
    /**
     * Names that differ only in case compare as equal.
     */
    override fun compare(a: LiveCategory, b: LiveCategory): Int =
        compareValues(a.category_name.lowercase(), b.category_name.lowercase())
}
