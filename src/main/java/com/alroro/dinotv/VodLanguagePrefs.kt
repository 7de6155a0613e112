package com.alroro.dinotv

import android.content.Context
import java.util.Locale

/**
 * The "preferred language" for the Movies/Series screens. Used to dedupe the
 * language-prefixed copies of titles ("EN | …", "FR | …") toward a language
 * the user speaks.
 *
 * Titles tend to be prefixed with a country or language code (US, UK, GR,
 * DE…) — that's what we match against.
 */
object VodLanguagePrefs {

    private const val PREFS = "vod_language"
    private const val KEY_LANG = "preferred_language"
    private const val KEY_HIDE = "hide_other_languages"

    /** Sentinel value for "follow the phone language". */
    const val AUTO = ""

    /**
     * key is the value saved in preferences. locales is compared with Locale.getDefault().language
     * when resolving AUTO.
     */
    data class Lang(
        val key: String,          // stable id
        val display: String,      // shown in the picker
        val prefixes: Set<String>, // title prefixes that count as this language
        val locales: Set<String>   // ISO-639-1 locales that map to it (for AUTO)
    )

    /**
     * Order matters. The first entry is the fallback when neither the stored key nor the device
     * language matches, so English must stay first. Prefixes are uppercase to match the uppercased
     * title code in VodDedup.
     */
    val LANGUAGES = listOf(
        Lang("en", "English", setOf("EN", "ENG", "US", "USA", "UK", "GB", "AU", "CA", "IE", "NZ"), setOf("en")),
        Lang("fr", "French", setOf("FR", "FRA", "FRE"), setOf("fr")),
        Lang("de", "German", setOf("DE", "GER", "GE", "DEU"), setOf("de")),
        Lang("es", "Spanish", setOf("ES", "ESP", "SPA", "LAT", "MX"), setOf("es")),
        Lang("it", "Italian", setOf("IT", "ITA"), setOf("it")),
        Lang("pt", "Portuguese", setOf("PT", "POR", "BR", "BRA"), setOf("pt")),
        Lang("nl", "Dutch", setOf("NL", "NLD", "DUT", "BE"), setOf("nl")),
        Lang("gr", "Greek", setOf("GR", "GRE", "EL", "ELL"), setOf("el")),
        Lang("tr", "Turkish", setOf("TR", "TUR"), setOf("tr")),
        Lang("pl", "Polish", setOf("PL", "POL"), setOf("pl")),
        Lang("ru", "Russian", setOf("RU", "RUS"), setOf("ru")),
        Lang("ar", "Arabic", setOf("AR", "ARA", "ARB"), setOf("ar")),
        Lang("ro", "Romanian", setOf("RO", "RON", "ROU"), setOf("ro")),
        Lang("sv", "Swedish", setOf("SE", "SW", "SWE", "SV"), setOf("sv")),
        Lang("no", "Norwegian", setOf("NO", "NOR"), setOf("no", "nb", "nn")),
        Lang("da", "Danish", setOf("DK", "DA", "DAN"), setOf("da")),
        Lang("fi", "Finnish", setOf("FI", "FIN"), setOf("fi")),
        Lang("cs", "Czech", setOf("CZ", "CS", "CES", "CZE"), setOf("cs")),
        Lang("hu", "Hungarian", setOf("HU", "HUN"), setOf("hu")),
        Lang("bg", "Bulgarian", setOf("BG", "BUL"), setOf("bg")),
        Lang("hr", "Croatian", setOf("HR", "HRV", "CRO"), setOf("hr")),
        Lang("sr", "Serbian", setOf("RS", "SR", "SRP"), setOf("sr")),
        Lang("he", "Hebrew", setOf("IL", "HE", "HEB"), setOf("he", "iw")),
        Lang("fa", "Persian", setOf("IR", "FA", "FAS", "PER"), setOf("fa")),
        Lang("hi", "Hindi", setOf("IN", "HI", "HIN"), setOf("hi")),
        Lang("zh", "Chinese", setOf("CN", "ZH", "CHI", "ZHO"), setOf("zh")),
        Lang("ja", "Japanese", setOf("JP", "JA", "JPN"), setOf("ja")),
        Lang("ko", "Korean", setOf("KR", "KO", "KOR"), setOf("ko"))
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The elvis keeps the result a non-null String even if the stored value comes back null.
     */
    fun preferredKey(context: Context): String =
        prefs(context).getString(KEY_LANG, AUTO) ?: AUTO

    fun setPreferredKey(context: Context, key: String) {
        // apply() writes to disk asynchronously, but reads right after already see the new value
        // in memory.
        prefs(context).edit().putString(KEY_LANG, key).apply()
    }

    fun hideOthers(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HIDE, false)

    fun setHideOthers(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_HIDE, value).apply()
    }

    /** The language we're deduping toward. AUTO resolves to the OS locale. */
    fun effectiveLang(context: Context): Lang {
        val chosen = preferredKey(context)
        if (chosen.isNotBlank()) {
            // A stored key that no longer matches any entry falls through to device-language
            // matching instead of failing.
            LANGUAGES.firstOrNull { it.key == chosen }?.let { return it }
        }
        // AUTO: match the device language; fall back to English
        val deviceLang = Locale.getDefault().language.lowercase()
        // Both "he" and "iw" are listed for Hebrew because older Java runtimes report "iw".
        // Norwegian likewise lists "nb" and "nn".
        return LANGUAGES.firstOrNull { deviceLang in it.locales }
            ?: LANGUAGES.first()
    }

    /**
     * Never empty, because every entry in LANGUAGES lists at least one prefix.
     */
    fun preferredPrefixes(context: Context): Set<String> =
        effectiveLang(context).prefixes
}
