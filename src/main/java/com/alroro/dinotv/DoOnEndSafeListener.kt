/*
 * Adapts a plain callback into an animator listener that runs it each time an animation ends.
 */
package com.alroro.dinotv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class DoOnEndSafeListener(private val block: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        block()
    }
}
