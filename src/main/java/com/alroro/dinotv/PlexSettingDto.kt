/*
 * An id with an optional value; both defaults allow omitting either field.
 */
package com.alroro.dinotv

data class PlexSettingDto(
    val id: String = "",
    val value: String? = null
)
