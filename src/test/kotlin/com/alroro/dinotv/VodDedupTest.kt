/*
 * Checks VodDedup.clean on titles carrying language prefixes such as "FR | ". Titles that match
 * once tags, years, quality marks, case and punctuation are ignored collapse to a single item. The
 * preferred language wins over untagged, and untagged wins over other languages. hideOthers also
 * drops items in other languages.
 */
package com.alroro.dinotv

import org.junit.Assert.assertEquals
import org.junit.Test

class VodDedupTest {
    private fun item(id: Int, name: String) = VodDisplayItem(id, name, "", "1", "", false)

    @Test
    fun preferredLanguageWinsThenUntaggedThenOthers() {
        val items = listOf(item(1, "FR | Heat (1995)"), item(2, "Heat"), item(3, "EN | Heat [4K]"), item(4, "DE | Alien"))
        // With EN preferred, the three Heat copies keep the EN one, and DE Alien stays because
        // hideOthers is off. With IT preferred and others hidden, only untagged Heat survives.
        assertEquals(listOf(3, 4), VodDedup.clean(items, setOf("EN"), hideOthers = false).map { it.id })
        assertEquals(listOf(2), VodDedup.clean(items, setOf("IT"), hideOthers = true).map { it.id })
    }

    @Test
    fun multiCountsAsUntaggedAndKeysIgnoreTagsAndPunctuation() {
        val items = listOf(item(1, "DE | Alien: MULTI"), item(2, "de|ALIEN [4K]"), item(3, "???"), item(4, "!!!"), item(5, "Star-Wars (1977)"), item(6, "star wars"))
        // "MULTI" makes the DE Alien count as untagged, so it beats the lowercase "de|" copy and
        // survives hideOthers. "Star-Wars (1977)" and "star wars" merge, and the two names without
        // letters are both kept.
        assertEquals(listOf(1, 3, 4, 5), VodDedup.clean(items, setOf("EN"), hideOthers = true).map { it.id })
    }
}
