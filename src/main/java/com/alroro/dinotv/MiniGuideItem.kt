/*
 * One channel row in the mini guide, with streamId as the key for guide lookups.
 */
package com.alroro.dinotv

data class MiniGuideItem(
    val streamId: Int,
    val name: String,
    val icon: String,
    val number: Int
)
