package com.alroro.dinotv

/**
 * Only CollectionType may be null; Id and Name default to empty strings.
 */
data class MediaLibraryDto(
    val Id: String = "",
    val Name: String = "",
    val CollectionType: String? = null,
)
