package com.alroro.dinotv

/**
 * Non-null with an empty default container, so readers need no null check.
 */
data class PlexSectionsResponse(
    val MediaContainer: PlexMediaContainerDto = PlexMediaContainerDto(),
)
