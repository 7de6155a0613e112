/*
 * Keeps EPG loading and channel-matching statistics in a private SharedPreferences file and turns
 * them into readable text. recordGuide and recordMatching each write their own group of keys, and
 * both also store the active provider id. snapshot reads every key back into a Snapshot, or
 * returns defaults when that stored provider differs from the active one, and display formats the
 * result. clear empties the file. The in-memory fields only serve recordMatching, to skip repeated
 * or too-frequent writes within the running process.
 */
package com.alroro.dinotv

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EpgDiagnostics {
    private const val PREFS = "epg_diagnostics"
    /**
     * Starting at Int.MIN_VALUE means the first recordMatching call never looks like a repeat of
     * earlier counts.
     */
    @Volatile private var lastMatchPlaylist = Int.MIN_VALUE
    @Volatile private var lastMatchMatched = Int.MIN_VALUE
    @Volatile private var lastMatchWriteMs = 0L

    data class Snapshot(
        val sourceUrl: String = "",
        val status: String = "Not loaded",
        val cacheResult: String = "Unknown",
        val downloadBytes: Long = 0,
        val guideChannels: Int = 0,
        val programs: Int = 0,
        val playlistChannels: Int = 0,
        val matchedChannels: Int = 0,
        val unmatchedChannels: Int = 0,
        val downloadMs: Long = 0,
        val parseMs: Long = 0,
        val refreshedAt: Long = 0,
        val error: String = ""
    )

    fun recordGuide(
        context: Context,
        sourceUrl: String,
        status: String,
        cacheResult: String,
        downloadBytes: Long,
        guideChannels: Int,
        programs: Int,
        downloadMs: Long,
        parseMs: Long,
        error: String = ""
    ) {
        /**
         * The URL is stored redacted, the error is cut to 500 characters, and refreshed_at is the
         * time of this write rather than a passed-in value.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("provider_id", ProviderProfileStore.activeId(context))
            .putString("source_url", redact(sourceUrl))
            .putString("status", status)
            .putString("cache_result", cacheResult)
            .putLong("download_bytes", downloadBytes)
            .putInt("guide_channels", guideChannels)
            .putInt("programs", programs)
            .putLong("download_ms", downloadMs)
            .putLong("parse_ms", parseMs)
            .putLong("refreshed_at", System.currentTimeMillis())
            .putString("error", error.take(500))
            .apply()
    }

    fun recordMatching(context: Context, playlistChannels: Int, matchedChannels: Int) {
        // Unchanged counts are skipped no matter how much time has passed since the last write.
        if (playlistChannels == lastMatchPlaylist && matchedChannels == lastMatchMatched) return
        // Throttle writes to at most one every five seconds
        val now = System.currentTimeMillis()
        // A changed count that arrives too soon is dropped, not queued: after a write at 0 ms with
        // 100/80, a call at 3000 ms with 100/90 is discarded, and only a later call, say at 6000
        // ms, stores it.
        if (now - lastMatchWriteMs < 5_000) return
        lastMatchPlaylist = playlistChannels
        lastMatchMatched = matchedChannels
        lastMatchWriteMs = now
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("provider_id", ProviderProfileStore.activeId(context))
            .putInt("playlist_channels", playlistChannels)
            .putInt("matched_channels", matchedChannels)
            .putInt("unmatched_channels", (playlistChannels - matchedChannels).coerceAtLeast(0))
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun snapshot(context: Context): Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val provider = prefs.getString("provider_id", "").orEmpty()
        val active = ProviderProfileStore.activeId(context)
        // A blank stored id, as after clear or before any record call, falls through and reads
        // whatever keys exist with their defaults.
        if (provider.isNotBlank() && provider != active) {
            return Snapshot(status = "Not loaded", cacheResult = "Provider changed")
        }
        return Snapshot(
            sourceUrl = prefs.getString("source_url", "").orEmpty(),
            status = prefs.getString("status", "Not loaded").orEmpty(),
            cacheResult = prefs.getString("cache_result", "Unknown").orEmpty(),
            downloadBytes = prefs.getLong("download_bytes", 0),
            guideChannels = prefs.getInt("guide_channels", 0),
            programs = prefs.getInt("programs", 0),
            playlistChannels = prefs.getInt("playlist_channels", 0),
            matchedChannels = prefs.getInt("matched_channels", 0),
            unmatchedChannels = prefs.getInt("unmatched_channels", 0),
            downloadMs = prefs.getLong("download_ms", 0),
            parseMs = prefs.getLong("parse_ms", 0),
            refreshedAt = prefs.getLong("refreshed_at", 0),
            error = prefs.getString("error", "").orEmpty()
        )
    }

    fun display(context: Context): String {
        val s = snapshot(context)
        val updated = if (s.refreshedAt > 0) {
            // A refreshedAt of 0 is the default for a guide that was never recorded, so it shows
            // as Never.
            SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.getDefault()).format(Date(s.refreshedAt))
        } else "Never"
        val size = when {
            // Sizes use 1024-based units, so 1_572_864 bytes prints "1.5 MB" and 2048 prints "2.0
            // KB". Locale.US keeps a dot as the decimal separator.
            s.downloadBytes >= 1_048_576 -> String.format(Locale.US, "%.1f MB", s.downloadBytes / 1_048_576.0)
            s.downloadBytes >= 1024 -> String.format(Locale.US, "%.1f KB", s.downloadBytes / 1024.0)
            else -> "${s.downloadBytes} bytes"
        }
        // appendLine leaves a trailing newline, which the trim at the end removes.
        return buildString {
            appendLine("Status: ${s.status}")
            appendLine("EPG source: ${s.sourceUrl.ifBlank { "Not discovered" }}")
            appendLine("Cache result: ${s.cacheResult}")
            appendLine("Downloaded size: $size")
            appendLine("Guide channels: ${s.guideChannels}")
            appendLine("Programs parsed: ${s.programs}")
            appendLine("Playlist EPG IDs: ${s.playlistChannels}")
            appendLine("Matched: ${s.matchedChannels}")
            appendLine("Unmatched: ${s.unmatchedChannels}")
            appendLine("Download time: ${s.downloadMs} ms")
            appendLine("Parse time: ${s.parseMs} ms")
            appendLine("Last refresh: $updated")
            if (s.error.isNotBlank()) appendLine("Last error: ${s.error}")
        }.trim()
    }

    // Masks credential query parameters; falls back to dropping the whole query on failure
    private fun redact(url: String): String = runCatching {
        val uri = Uri.parse(url)
        // The query is rebuilt one parameter at a time. queryParameterNames is a set and
        // getQueryParameter returns the first value, so a repeated key keeps only its first value.
        val builder = uri.buildUpon().clearQuery()
        // Keys are compared in lowercase, so Password or TOKEN are masked as well.
        uri.queryParameterNames.forEach { key ->
            val value = when (key.lowercase(Locale.US)) {
                "username", "user", "password", "pass", "token" -> "***"
                else -> uri.getQueryParameter(key)
            }
            builder.appendQueryParameter(key, value)
        }
        builder.build().toString()
    }.getOrElse { url.substringBefore('?') }
}
