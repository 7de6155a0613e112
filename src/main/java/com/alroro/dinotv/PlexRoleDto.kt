/*
 * Holds one role entry: a required tag plus optional role and thumb strings.
 */
package com.alroro.dinotv

data class PlexRoleDto(
    val tag: String = "",
    val role: String? = null,
    val thumb: String? = null,
)
