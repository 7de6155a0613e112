package com.alroro.dinotv

/** What PlexHomeActivity shows for the selected library; saved by name across restarts. */
enum class LibraryMode {
    LIBRARY,
    GENRES,
    COLLECTIONS,
}
