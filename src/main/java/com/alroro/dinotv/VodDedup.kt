package com.alroro.dinotv

import java.util.Locale

/**
 * Collapses language-prefixed duplicates ("EN | Title", "FR | Title") into one
 * entry per title: the copy in the preferred language wins, then an untagged
 * or "MULTI" copy, then any other language.
 *
 * Grouping key = the normalised title with the language prefix, bracket tags
 * and punctuation removed.
 */
object VodDedup {

    /**
     * Takes a 2 to 4 letter code before a bar, e.g. "EN | " or "usa|". Group 1 is uppercased
     * later, so preferred sets must hold uppercase codes.
     */
    private val LANG_PREFIX = Regex("^\\s*([A-Za-z]{2,4})\\s*\\|\\s*")
    private val BRACKET_TAGS = Regex("\\[[^\\]]*]|\\([^)]*\\)")
    private val NON_ALNUM = Regex("[^a-z0-9]+")

    /**
     * @param preferred uppercase language prefixes the user speaks
     * @param hideOthers drop items whose language is known and not preferred
     */
    fun clean(
        items: List<VodDisplayItem>,
        preferred: Set<String>,
        hideOthers: Boolean
    ): List<VodDisplayItem> {
        if (items.isEmpty()) return items

        // rank: 0 = preferred language, 1 = untagged or "MULTI …", 2 = other language
        val best = LinkedHashMap<String, Pair<VodDisplayItem, Int>>()

        for (item in items) {
            val prefix = LANG_PREFIX.find(item.name)
                ?.groupValues?.get(1)?.uppercase()
            // An untagged name counts as MULTI, and so does any name containing "MULTI" anywhere,
            // in any case.
            val isMulti = prefix == null || item.name.contains("MULTI", ignoreCase = true)
            val rank = when {
                prefix != null && preferred.contains(prefix) -> 0
                isMulti -> 1
                else -> 2
            }
            if (hideOthers && rank == 2) continue

            // Strip the prefix so it doesn't pollute the key
            val stripped = if (prefix != null) {
                // range.last + 1 skips the code, the bar and the spaces after it, so "EN | Heat
                // (1995)" leaves "Heat (1995)".
                item.name.substring(LANG_PREFIX.find(item.name)!!.range.last + 1)
            } else item.name

            // Example: "Heat (1995)" gives "heat". If nothing alphanumeric is left, the whole
            // lowercased name is the key, so such titles don't all merge into one.
            val key = stripped
                .replace(BRACKET_TAGS, " ")
                .lowercase()
                .replace(NON_ALNUM, " ")
                .trim()
                .ifBlank { item.name.lowercase() }

            val existing = best[key]
            // Strict < keeps the first item seen among equal ranks. The LinkedHashMap keeps each
            // key's first-seen position even when its item is replaced.
            if (existing == null || rank < existing.second) {
                best[key] = item to rank
            }
        }

        return best.values.map { it.first }
    }
}
