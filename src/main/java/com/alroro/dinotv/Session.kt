/*
 * Keeps the one active playlist source in private shared preferences: either Xtream credentials,
 * or an M3U URL with an optional XMLTV URL. Each save method writes its own keys and removes the
 * other kind's keys. It then resets ApiClient and clears PlaylistRepository, so cached state
 * follows the new source. The readers return an empty string for a missing key.
 */
package com.alroro.dinotv

import android.content.Context

object Session {
    private const val P = "dino_tv"
    const val TYPE_XTREAM = "xtream"
    const val TYPE_M3U = "m3u"

    /**
     * The server is stored already normalized, with a scheme and one trailing slash, while the
     * username and password are stored exactly as given.
     */
    fun saveXtream(c: Context, server: String, u: String, p: String) {
        c.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putString("type", TYPE_XTREAM)
            .putString("server", normalize(server))
            .putString("u", u).putString("p", p)
            .remove("m3u").remove("xmltv").apply()
        ApiClient.reset(); PlaylistRepository.clear()
    }

    /**
     * Both URLs are trimmed, and an empty XMLTV URL is still written rather than removed.
     */
    fun saveM3u(c: Context, url: String, xmlTvUrl: String = "") {
        c.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putString("type", TYPE_M3U)
            .putString("m3u", url.trim())
            .putString("xmltv", xmlTvUrl.trim())
            .remove("u").remove("p").remove("server").apply()
        ApiClient.reset(); PlaylistRepository.clear()
    }

    fun type(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("type", "") ?: ""
    fun server(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("server", "") ?: ""
    fun m3uUrl(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("m3u", "") ?: ""
    fun xmlTvUrl(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("xmltv", "") ?: ""
    fun username(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("u", "") ?: ""
    fun password(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("p", "") ?: ""
    fun portalUrl(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("portal", "") ?: ""
    fun macAddress(c: Context) = c.getSharedPreferences(P, Context.MODE_PRIVATE).getString("mac", "") ?: ""
    /**
     * An Xtream setup needs a server and a username but no password, and a missing or unknown type
     * counts as unconfigured.
     */
    fun isConfigured(c: Context) = when (type(c)) {
        TYPE_M3U -> m3uUrl(c).isNotBlank()
        TYPE_XTREAM -> server(c).isNotBlank() && username(c).isNotBlank()
        else -> false
    }
    /**
     * Unlike the save methods, this also clears XmlTvRepository, which takes the context.
     */
    fun clear(c: Context) {
        c.getSharedPreferences(P, Context.MODE_PRIVATE).edit().clear().apply()
        ApiClient.reset(); PlaylistRepository.clear(); XmlTvRepository.clear(c)
    }

    // Adds an http:// scheme when missing and ensures exactly one trailing slash
    fun normalize(s: String): String {
        var x = s.trim()
        if (!x.startsWith("http://") && !x.startsWith("https://")) x = "http://$x"
        while (x.endsWith("/")) x = x.dropLast(1)
        return "$x/"
    }

    // Like normalize, without the trailing slash.
    fun normalizePortal(s: String) = normalize(s).dropLast(1)
    /**
     * Trims, uppercases and turns dashes into colons, so "aa-bb-cc" becomes "AA:BB:CC".
     */
    fun normalizeMac(s: String) = s.trim().uppercase().replace('-', ':')
}
