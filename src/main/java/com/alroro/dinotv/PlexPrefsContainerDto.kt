package com.alroro.dinotv

/**
 * Defaults to an empty list when no settings are present.
 */
data class PlexPrefsContainerDto(
    val Setting: List<PlexSettingDto> = emptyList()
)
