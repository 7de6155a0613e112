package com.alroro.dinotv

/**
 * Directory is an empty list, never null, when not supplied.
 */
data class PlexMediaContainerDto(
    val Directory: List<PlexDirectoryDto> = emptyList(),
)
