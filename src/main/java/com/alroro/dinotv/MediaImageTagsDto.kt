package com.alroro.dinotv

/**
 * Null when there is no primary tag. The episode row logs this as ownPrimary.
 */
data class MediaImageTagsDto(
    val Primary: String? = null,
)
