/*
 * Two modes, LIBRARY and GENRES, with no data or behavior of their own.
 */
package com.alroro.dinotv

enum class EmbyLibraryMode {
    LIBRARY,
    GENRES,
}
