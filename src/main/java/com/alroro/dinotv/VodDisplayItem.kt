/*
 * One movie or series entry; VodDedup.clean groups and ranks these by their name field.
 */
package com.alroro.dinotv

data class VodDisplayItem(
    val id: Int,
    val name: String,
    val image: String,
    val categoryId: String,
    val subtitle: String,
    val isSeries: Boolean,
    val extension: String = "mp4",
    val releaseDate: String = "",
    val addedTimestamp: Long = 0L
)
