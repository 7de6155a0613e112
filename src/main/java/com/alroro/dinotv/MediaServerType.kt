/*
 * String ids for server types, stored in each profile's type and matched by defaultName.
 */
package com.alroro.dinotv

object MediaServerType {
    const val PLEX = "plex"
    const val JELLYFIN = "jellyfin"
    const val EMBY = "emby"
}
