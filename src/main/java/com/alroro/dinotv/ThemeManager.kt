package com.alroro.dinotv

import android.app.Activity
import android.content.Context

/*
 * User-selected color theme.
 *
 * Each non-default theme is a style overlay over the `t*` color
 * attributes (tTextPrimary, tTextSecondary, …), applied to an Activity's
 * theme. The chosen theme id is kept in SharedPreferences.
 */
object ThemeManager {
    private const val PREFS = "dino_tv_theme"
    private const val KEY = "theme_id"

    /** Theme id to display name; "green" is the default and has no overlay. */
    val THEMES: List<Pair<String, String>> = listOf(
        "green" to "Dino Green (default)",
        "nord" to "Nord",
        "solarized" to "Solarized",
        "gruvbox" to "Gruvbox",
        "dusk" to "Dusk Mauve",
        "daylight" to "Daylight (light)",
        "sepia" to "Sepia Paper (light)",
        "slate" to "Cool Slate (light)",
    )

    /**
     * Returns "green" when nothing is stored. An unknown stored id is returned unchanged and gets
     * no overlay.
     */
    fun current(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "green") ?: "green"

    /**
     * The id is not checked against THEMES. It takes effect the next time apply(activity) runs.
     */
    fun set(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, id).apply()
    }

    /**
     * Every THEMES id except "green" needs a branch here. An id without one falls to 0 and looks
     * like the default.
     */
    private fun overlayFor(id: String): Int = when (id) {
        "nord" -> R.style.ThemeOverlay_DinoTV_Nord
        "solarized" -> R.style.ThemeOverlay_DinoTV_Solarized
        "gruvbox" -> R.style.ThemeOverlay_DinoTV_Gruvbox
        "dusk" -> R.style.ThemeOverlay_DinoTV_Dusk
        "daylight" -> R.style.ThemeOverlay_DinoTV_Daylight
        "sepia" -> R.style.ThemeOverlay_DinoTV_Sepia
        "slate" -> R.style.ThemeOverlay_DinoTV_Slate
        else -> 0 // default theme: no overlay at all
    }

    /**
     * Apply the user's theme overlay to an Activity's theme, overriding
     * attribute values already set there. No-op for the default theme.
     */
    fun apply(activity: Activity) {
        val overlay = overlayFor(current(activity))
        // Views and colors resolved before this call keep the earlier values.
        if (overlay != 0) activity.theme.applyStyle(overlay, true)
    }
}
