package com.alroro.dinotv

/**
 * Xtream category with loose, nullable fields, normalized into our internal [LiveCategory] model.
 */
data class XtreamLiveCategoryRaw(
    val category_id: String? = null,
    val category_name: String? = null
) {
    fun normalized(): LiveCategory {
        val id = category_id?.trim().orEmpty()
        // A missing or whitespace-only name becomes "Other", but a missing id stays empty.
        val name = category_name?.trim().orEmpty()
        return LiveCategory(
            category_id = id,
            category_name = name.ifBlank { "Other" }
        )
    }
}
