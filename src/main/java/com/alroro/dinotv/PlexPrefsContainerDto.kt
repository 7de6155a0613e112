/*
 * Holds the list of settings, empty when the JSON has none.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class PlexPrefsContainerDto(
    @SerializedName("Setting") val setting: List<PlexSettingDto> = emptyList()
)
