@file:JvmName("ThemeManagerKt")

package com.alroro.dinotv

import android.content.Context
import android.util.TypedValue

/**
 * Resolve a theme attr (e.g. R.attr.tTextSecondary) to its current value
 * in this context's theme, so colors set in code follow the active theme.
 */
fun Context.themeColor(attr: Int): Int {
    val tv = TypedValue()
    // resolveRefs = true follows references, so data holds the final color value.
    theme.resolveAttribute(attr, tv, true)
    return tv.data
}

@JvmName("themeColorOf")
fun themeColor(context: Context, attr: Int): Int = context.themeColor(attr)
