package com.alroro.dinotv

import org.junit.Assert.assertEquals
import org.junit.Test

class VodDedupTest {
    private fun item(id: Int, name: String) = VodDisplayItem(id, name, "", "1", "", false)

    @Test
    fun preferredLanguageWinsThenUntaggedThenOthers() {
        val items = listOf(item(1, "FR | Heat (1995)"), item(2, "Heat"), item(3, "EN | Heat [4K]"), item(4, "DE | Alien"))
        assertEquals(listOf(3, 4), VodDedup.clean(items, setOf("EN"), hideOthers = false).map { it.id })
        assertEquals(listOf(2), VodDedup.clean(items, setOf("IT"), hideOthers = true).map { it.id })
    }
}
