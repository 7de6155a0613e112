/*
 * Parses and formats electronic programme guide (EPG) time strings, and cleans guide text that may
 * arrive as Base64. parseDate tries three patterns in order, each on a per-thread
 * SimpleDateFormat. formatTime, progress and display all build on parseDate and cleanText. Text
 * cleaning drops strings that look like symbol noise rather than words.
 */
package com.alroro.dinotv

import android.content.Context
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EpgUtils {
    /**
     * parseDate tries these patterns in this order and the first that parses wins; the last one
     * also needs a numeric zone offset.
     */
    private val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMddHHmmss Z")
    /**
     * Each thread gets its own formatter list because SimpleDateFormat keeps mutable parse state.
     */
    private val parseFormatters = object : ThreadLocal<List<SimpleDateFormat>>() {
        override fun initialValue(): List<SimpleDateFormat> = patterns.map { SimpleDateFormat(it, Locale.US) }
    }
    private val timeFormatUs12 = object : ThreadLocal<SimpleDateFormat>() { override fun initialValue() = SimpleDateFormat("h:mm a", Locale.US) }
    private val timeFormatLocal12 = object : ThreadLocal<SimpleDateFormat>() { override fun initialValue() = SimpleDateFormat("h:mm a", Locale.getDefault()) }
    private val timeFormatLocal24 = object : ThreadLocal<SimpleDateFormat>() { override fun initialValue() = SimpleDateFormat("HH:mm", Locale.getDefault()) }
    private val timestampFormatUs = object : ThreadLocal<SimpleDateFormat>() { override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }
    private val controlCharsRegex = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]")
    private val whitespaceRegex = Regex("\\s+")
    /**
     * Accepts only the standard Base64 alphabet with at most two trailing '=' characters, and no
     * whitespace inside.
     */
    private val base64Regex = Regex("^[A-Za-z0-9+/]+={0,2}$")

    fun formatEpgTimestamp(timestampMs: Long): String = timestampFormatUs.get()!!.format(Date(timestampMs))

    /**
     * Returns the decoded text only when it looks readable; otherwise it returns the cleaned
     * input, and any decode exception has the same result.
     */
    fun decode(value: String): String {
        val cleaned = value.trim()
        if (cleaned.isBlank()) return ""
        // Input shorter than 8 characters or with a length that is not a multiple of 4 is treated
        // as plain text, so a word like "News" (length 4) is never decoded.
        if (cleaned.length < 8 || cleaned.length % 4 != 0 || !base64Regex.matches(cleaned)) return cleanText(cleaned)
        return try {
            val decoded = String(Base64.decode(cleaned, Base64.DEFAULT), Charsets.UTF_8).trim()
            // Tab and newline count as printable, and coerceAtLeast(1) prevents division by zero
            // when the decoded text is empty.
            val printable = decoded.count { !it.isISOControl() || it == '\n' || it == '\t' }.toDouble() / decoded.length.coerceAtLeast(1)
            // With 20 decoded characters, 18 printable (0.9) passes and 17 fails; a failure, or
            // decoded text without any letter or digit, keeps the original input.
            if (printable < .9 || decoded.none { it.isLetterOrDigit() }) cleanText(cleaned) else cleanText(decoded)
        } catch (_: Exception) { cleanText(cleaned) }
    }

    fun decodeShortEpg(value: String): String =
        cleanText(value)

    /**
     * Returns "" for text judged to be noise: no letters or digits, at least twice as many symbols
     * as letters, or at most 8 characters with one letter and a symbol. For example, "#@!a" has 1
     * letter and 3 symbols, so it is dropped.
     */
    fun cleanText(value: String): String {
        val cleaned = value.replace('\uFFFD', ' ')
            .replace(controlCharsRegex, "")
            .replace(whitespaceRegex, " ")
            .trim()
        if (cleaned.isBlank()) return ""
        val letters = cleaned.count { it.isLetterOrDigit() }
        // Common punctuation is not counted as a symbol, so ordinary sentences pass the symbol
        // ratio.
        val symbols = cleaned.count { !it.isLetterOrDigit() && !it.isWhitespace() && it !in ".,:;!?&'\"()-/" }
        val noiseShort = cleaned.length <= 8 && letters <= 1 && symbols >= 1
        return if (letters == 0 || symbols >= letters * 2 || noiseShort) "" else cleaned
    }

    fun parseDate(value: String): Date? {
        if (value.isBlank()) return null
        // Each pattern that fails throws, the exception is ignored, and the next pattern is tried.
        for (formatter in parseFormatters.get() ?: return null) {
            try { return formatter.parse(value) } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Returns the raw string when no pattern matches, so blank input stays blank.
     */
    fun formatTime(value: String): String =
        parseDate(value)?.let { timeFormatUs12.get()?.format(it) } ?: value

    /**
     * Reads the 24-hour preference on every call and uses the device locale, whereas the
     * single-argument overload always uses US 12-hour format.
     */
    fun formatTime(context: Context, value: String): String {
        val pref = context.getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
        val formatter = if (pref.getBoolean("clock_24_hour", false)) timeFormatLocal24.get() else timeFormatLocal12.get()
        return parseDate(value)?.let { formatter?.format(it) } ?: value
    }

    /**
     * Gives the elapsed share of the programme from 0 to 100: start 20:00, end 21:00 and now 20:15
     * give 15*100/60 = 25. It returns 0 when either time fails to parse or end is not after start.
     */
    fun progress(entry: EpgEntry?): Int {
        if (entry == null) return 0
        val start = parseDate(entry.start)?.time ?: return 0
        val end = parseDate(entry.end)?.time ?: return 0
        if (end <= start) return 0
        return ((System.currentTimeMillis() - start) * 100 / (end - start)).toInt().coerceIn(0, 100)
    }

    fun display(entry: EpgEntry?): String {
        if (entry == null) return "No guide information"
        val title = cleanText(entry.title).ifBlank { "No program title" }
        val start = formatTime(entry.start)
        val end = formatTime(entry.end)
        // A blank start gives no time line; a blank end with a known start shows the start time
        // alone.
        val time = if (start.isNotBlank() && end.isNotBlank()) "$start – $end" else start.ifBlank { "" }
        return if (time.isNotBlank()) "$title\n$time" else title
    }
}
