package com.alroro.dinotv

import android.content.Context
import android.net.Uri
import java.io.File
import okhttp3.Request

// Checks that the configured M3U URL returns something that looks like a playlist.
suspend fun probePlaylist(context: Context) {
    val url = Session.m3uUrl(context).trim().let {
        when {
            it.isBlank() -> ""
            it.startsWith("file://", true) || it.startsWith("http://", true) || it.startsWith("https://", true) -> it
            else -> "http://$it"
        }
    }
    if (url.isBlank()) error("Enter an M3U playlist URL.")
    // Already loaded from this URL with streams: nothing to probe.
    val loaded = PlaylistRepository.snapshot
    if (loaded != null && loaded.sourceUrl == url && loaded.streams.isNotEmpty()) return
    // A file:// URL points at a locally imported playlist.
    val sample = if (url.startsWith("file://", true)) {
        val path = Uri.parse(url).path ?: url.removePrefix("file://")
        val file = File(path)
        if (!file.exists()) error("The imported playlist file is missing. Re-import the .m3u file.")
        file.inputStream().use { PlaylistRepository.readSample(it) }
    } else {
        PlaylistRepository.playlistDownloadClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) error("Playlist server returned ${response.code}")
            val body = response.body ?: error("Playlist server returned an empty response")
            body.byteStream().use { PlaylistRepository.readSample(it) }
        }
    }
    // Only the read sample is checked. Either tag, in any case, anywhere in it is enough to pass.
    if (!sample.contains("#EXTM3U", true) && !sample.contains("#EXTINF", true)) {
        error("That URL didn't return a valid M3U playlist. Check the link and try again.")
    }
}
