package com.alroro.dinotv

import android.content.Context

/** Text scale for guide rows, taken from the stored font size preference. */
object GuideFontScale {
    /**
     * Index 1, and any stored value other than 0, 2 or 3, gives 1f.
     */
    fun value(context: Context): Float {
        val idx = context.getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
            .getInt("font_size", 1)
        return when (idx) {
            0 -> 0.85f
            2 -> 1.22f
            3 -> 1.45f
            else -> 1f
        }
    }
}
