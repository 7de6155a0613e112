package com.alroro.dinotv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Splits input into tap and hold for both touch and keys. A hold fires 500 ms after the press, and
 * a release only counts as a tap when no hold has fired.
 */
internal fun View.attachTapHold(
    onTap: () -> Unit,
    onHold: () -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    // Touch state
    var touchStartX = 0f
    var touchStartY = 0f
    var touchDown = false
    var touchFired = false
    // Re-checks the state, so the hold never runs after a release or cancel and runs at most once
    // per press.
    val touchRunnable = Runnable {
        if (touchDown && !touchFired) {
            touchFired = true
            Log.d("DinoFav", "programCell TOUCH-HOLD fired")
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onHold()
        }
    }

    // D-pad / Enter key state
    var keyDown = false
    var keyFired = false
    val keyRunnable = Runnable {
        if (keyDown && !keyFired) {
            keyFired = true
            Log.d("DinoFav", "programCell KEY-HOLD fired")
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onHold()
        }
    }

    isClickable = true
    isLongClickable = true

    // Consuming ACTION_DOWN is what lets this view receive the MOVE, UP and CANCEL events that
    // follow.
    setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.x
                touchStartY = event.y
                touchDown = true
                touchFired = false
                handler.postDelayed(touchRunnable, 500L)
                true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(touchRunnable)
                touchDown = false
                if (!touchFired) {
                    onTap()
                }
                touchFired = false
                true
            }
            // Sliding past touch slop only cancels the pending hold. touchFired stays false, so
            // the later ACTION_UP still calls onTap.
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.x - touchStartX) > touchSlop || abs(event.y - touchStartY) > touchSlop) {
                    handler.removeCallbacks(touchRunnable)
                    touchDown = false
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(touchRunnable)
                touchDown = false
                touchFired = false
                true
            }
            else -> false
        }
    }

    setOnKeyListener { _, keyCode, event ->
        // Releasing the menu or M key triggers the hold action directly.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
            if (event.action == KeyEvent.ACTION_UP) {
                onHold()
                return@setOnKeyListener true
            }
            // The key-down of MENU or M is not consumed, so it passes on to other handlers.
            return@setOnKeyListener false
        }

        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
            keyCode != KeyEvent.KEYCODE_ENTER &&
            keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
        ) return@setOnKeyListener false

        val action = when (event.action) {
            KeyEvent.ACTION_DOWN -> "DOWN"
            KeyEvent.ACTION_UP -> "UP"
            else -> event.action
        }
        Log.d("DinoFav", "programCell KEY code=$keyCode action=$action repeat=${event.repeatCount} " +
            "keyDown=$keyDown keyTriggered=$keyFired t=${SystemClock.uptimeMillis()}")

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // repeatCount 0 is the first press. Any later DOWN events for the same key are
                // auto-repeats.
                if (event.repeatCount == 0) {
                    keyDown = true
                    keyFired = false
                    handler.postDelayed(keyRunnable, 500L)
                } else if (!keyFired) {
                    // Repeat events while the key is held fire the hold once.
                    keyFired = true
                    handler.removeCallbacks(keyRunnable)
                    onHold()
                }
                true
            }
            // keyFired is cleared after use, so the next press starts fresh whether this one ended
            // as a tap or a hold.
            KeyEvent.ACTION_UP -> {
                handler.removeCallbacks(keyRunnable)
                keyDown = false
                if (!keyFired) {
                    onTap()
                }
                keyFired = false
                true
            }
            else -> false
        }
    }
}
