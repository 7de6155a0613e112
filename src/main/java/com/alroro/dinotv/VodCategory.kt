/*
 * Pairs a category id with its name; both default to empty strings.
 */
package com.alroro.dinotv

data class VodCategory(
    val category_id: String = "",
    val category_name: String = ""
)
