/*
 * Describes one library entry decoded from JSON; a missing CollectionType parses as null.
 */
package com.alroro.dinotv

import com.google.gson.annotations.SerializedName

data class MediaLibraryDto(
    @SerializedName("Id") val id: String = "",
    @SerializedName("Name") val name: String = "",
    @SerializedName("CollectionType") val collectionType: String? = null,
)
