/*
 * Builds PIN keypad dialogs and chains them into the parental and developer PIN flows. showPinPad
 * owns the keypad. Button clicks add to or trim a per-dialog StringBuilder, refresh redraws the
 * dots, and press closes the dialog and hands the digits to onEntered once four are typed. The
 * flow functions pass onEntered callbacks that check the PIN, open a second pad to confirm, or
 * reopen the pad after a wrong entry, so each step runs inside the callback of the one before.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Reusable 4-digit PIN entry on an on-screen keypad.
 *
 * Used by:
 *  - [promptForPin] / [requirePin] — check the parental PIN
 *  - [promptForDeveloperPin] — gate the developer tools
 *  - [createPin] / [manage] — set, change, or disable parental controls
 */
object PinDialogs {

    /**
     * This length sets both the number of dots and the point at which press submits; createPin's
     * title and error text also quote it.
     */
    const val PIN_LENGTH = 4

    /** Shows a keypad dialog with [title] above the dots; [onEntered] gets the PIN once four digits are typed. */
    fun showPinPad(
        context: Context,
        title: String,
        onCancel: (() -> Unit)? = null,
        onEntered: (String) -> Unit,
    ) {
        // Holds the digits typed so far in this one dialog; each showPinPad call gets its own
        // buffer, so a reopened pad starts empty.
        val digitsEntered = StringBuilder()
        // Converts dp to pixels for this screen; with a density of 2.0, dp(48) gives 96 px, and
        // toInt drops any fraction.
        val dp = { v: Int -> (v * context.resources.displayMetrics.density).toInt() }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(12), dp(10), dp(12), dp(8))
            setBackgroundColor(context.themeColor(R.attr.tPanel))
        }

        val hint = TextView(context).apply {
            text = title
            setTextColor(context.themeColor(R.attr.tTextPrimary))
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        }

        // 4 round dots — fill from left to right as the user enters digits.
        val dots = TextView(context).apply {
            setTextColor(context.themeColor(R.attr.tTextPrimary))
            textSize = 18f
            letterSpacing = 0.35f
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(8))
        }
        // Draws four empty dots before any key is pressed.
        refresh(digitsEntered, dots)

        // With three columns, keys 1 to 9 fill the first three rows in order, and the two keys
        // added after them put backspace and 0 in the first two cells of the fourth row, so the
        // order of the addKey calls sets the layout.
        val grid = GridLayout(context).apply { columnCount = 3 }
        // Declared before the keys so their click handlers can capture it, but assigned only after
        // they are built, which is why press gets a lambda that reads it at click time rather than
        // the dialog itself.
        lateinit var dialog: AlertDialog

        (1..9).forEach { n ->
            addKey(context, grid, dp, n.toString()) { press(digitsEntered, { dialog }, onEntered, dots, n.toString()) }
        }
        // Backspace removes only the last digit and ignores presses when nothing has been typed.
        addKey(context, grid, dp, "⌫") {
            if (digitsEntered.isNotEmpty()) {
                digitsEntered.deleteCharAt(digitsEntered.length - 1)
                refresh(digitsEntered, dots)
            }
        }
        addKey(context, grid, dp, "0") { press(digitsEntered, { dialog }, onEntered, dots, "0") }

        root.addView(hint)
        root.addView(dots)
        root.addView(grid)

        dialog = AlertDialog.Builder(context)
            .setView(root)
            .setNegativeButton("Cancel") { _, _ -> onCancel?.invoke() }
            .create()

        // The negative button handles Cancel, and this listener also reports a back press or
        // outside touch; with no onCancel, both paths just close the dialog.
        if (onCancel != null) {
            dialog.setOnCancelListener { onCancel.invoke() }
        }
        dialog.show()
        // Narrow the dialog to fit the keypad.
        dialog.window?.setLayout(dp(212), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Shows a filled dot for each typed digit and a small dot for each remaining place, separated
     * by spaces, so two typed digits give "● ● · ·".
     */
    private fun refresh(digitsEntered: StringBuilder, dots: TextView) {
        val filled = "●".repeat(digitsEntered.length)
        val empty = "·".repeat(PIN_LENGTH - digitsEntered.length)
        dots.text = (filled + empty).toCharArray().joinToString(" ")
    }

    /**
     * Each key is fixed at 48 by 40 dp, with its minimum sizes cleared so the button does not grow
     * past that, and is focusable so directional navigation can reach it.
     */
    private fun addKey(context: Context, grid: GridLayout, dp: (Int) -> Int, label: String, onClick: () -> Unit) {
        val button = Button(context).apply {
            text = label
            textSize = 16f
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            setTextColor(context.themeColor(R.attr.tTextPrimary))
            setBackgroundResource(R.drawable.menu_row_selector)
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(48)
                height = dp(40)
                setMargins(dp(3), dp(3), dp(3), dp(3))
            }
            isFocusable = true
            isClickable = true
            setOnClickListener { onClick() }
        }
        grid.addView(button)
    }

    private fun press(
        digitsEntered: StringBuilder,
        dialog: () -> AlertDialog,
        onEntered: (String) -> Unit,
        dots: TextView,
        digit: String,
    ) {
        // Ignores any key press once four digits are already held.
        if (digitsEntered.length >= PIN_LENGTH) return
        digitsEntered.append(digit)
        refresh(digitsEntered, dots)
        // The dialog is dismissed before onEntered runs, so the pad is already closing when the
        // callback opens the next dialog, such as the confirm step or a retry.
        if (digitsEntered.length == PIN_LENGTH) {
            dialog().dismiss()
            val value = digitsEntered.toString()
            onEntered(value)
        }
    }

    /** Prompt for the current PIN; call [onSuccess] only when it matches. */
    fun promptForPin(context: Context, title: String, onSuccess: () -> Unit) {
        // No onCancel is passed, so cancelling just closes the pad and skips onSuccess; a wrong
        // PIN shows a toast and does not reopen the pad.
        showPinPad(context, title, onEntered = { entered ->
            if (ParentalControls.checkPin(context, entered)) {
                onSuccess()
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /** Prompt for the developer PIN; call [onSuccess] only when it matches. */
    fun promptForDeveloperPin(context: Context, onSuccess: () -> Unit) {
        // Same flow as promptForPin, but the entry is checked by DeveloperAccess instead of the
        // parental PIN.
        showPinPad(context, "Enter developer PIN", onEntered = { entered ->
            if (DeveloperAccess.check(entered)) {
                onSuccess()
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Require the PIN before doing something sensitive.
     * A wrong PIN asks again; cancelling calls [onCancel].
     */
    fun requirePin(context: Context, title: String, onSuccess: () -> Unit, onCancel: () -> Unit) {
        // Each wrong entry calls ask again and opens a fresh, empty pad, with no limit on
        // attempts; only a match or a cancel ends the loop.
        fun ask() {
            showPinPad(context, title, onCancel = { onCancel() }, onEntered = { entered ->
                if (ParentalControls.checkPin(context, entered)) onSuccess()
                else {
                    Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                    ask()
                }
            })
        }
        ask()
    }

    /** Create a new PIN (type twice to confirm), then call [onDone]. */
    fun createPin(context: Context, onDone: () -> Unit) {
        // The first pad collects the new PIN, and its callback opens the confirm pad, so the two
        // dialogs run in that order.
        showPinPad(context, "Set a $PIN_LENGTH-digit PIN", onEntered = { first ->
            if (first.length != PIN_LENGTH) {
                Toast.makeText(context, "PIN must be $PIN_LENGTH digits", Toast.LENGTH_SHORT).show()
                return@showPinPad
            }
            showPinPad(context, "Confirm PIN", onEntered = { second ->
                if (second == first) {
                    // The PIN is saved only when both entries match.
                    ParentalControls.setPin(context, first)
                    Toast.makeText(context, "Parental PIN set", Toast.LENGTH_SHORT).show()
                    onDone()
                } else {
                    // A mismatch shows a toast and ends the flow without saving or calling onDone,
                    // so the caller must start again.
                    Toast.makeText(context, "PINs don't match — try again", Toast.LENGTH_SHORT).show()
                }
            })
        })
    }

    /**
     * Make sure a PIN exists before the user can lock something. If one is set,
     * ask for it; if none is set, walk them through creating one. Then call [onReady].
     */
    fun ensurePinThen(context: Context, onReady: () -> Unit) {
        // With a PIN set, a wrong entry or a cancel leaves onReady uncalled.
        if (ParentalControls.hasPin(context)) {
            promptForPin(context, "Enter PIN") { onReady() }
        } else {
            // With no PIN, onReady runs only after the user agrees here and completes both create
            // steps; Cancel ends the flow silently.
            AlertDialog.Builder(context)
                .setTitle("Set a parental PIN")
                .setMessage("Locking a channel or group needs a PIN. Create one now?")
                .setPositiveButton("Create PIN") { _, _ -> createPin(context) { onReady() } }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /** Change or clear the PIN, or create one if none is set. */
    fun manage(context: Context, onChanged: () -> Unit = {}) {
        // With no PIN there is nothing to verify, so this goes straight to creation.
        if (!ParentalControls.hasPin(context)) {
            createPin(context) { onChanged() }
            return
        }
        // The options list appears only after the current PIN checks out.
        promptForPin(context, "Enter current PIN") {
            AlertDialog.Builder(context)
                .setTitle("Parental Controls")
                .setItems(arrayOf("Change PIN", "Turn off parental controls")) { _, which ->
                    when (which) {
                        // Index 0 is the first array item; changing reuses createPin, so the old
                        // PIN stays in place unless both new entries match.
                        0 -> createPin(context) {
                            Toast.makeText(context, "PIN changed", Toast.LENGTH_SHORT).show()
                            onChanged()
                        }
                        1 -> {
                            // Clearing takes effect at once, with no step beyond the PIN already
                            // entered.
                            ParentalControls.clearPin(context)
                            Toast.makeText(context, "Parental controls turned off", Toast.LENGTH_SHORT).show()
                            onChanged()
                        }
                    }
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }
}
