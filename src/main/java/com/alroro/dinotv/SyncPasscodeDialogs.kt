/*
 * Shows two passcode dialogs: one sets a new backup passcode, the other enters an existing one for
 * restore. Both build the same masked field inside a padded layout, trim the input and check it in
 * the positive-button handler. If the check fails, a toast is shown and nothing else happens. Only
 * a passcode that passes the check (and, when setting one, a second confirmation dialog) is stored
 * through SyncCrypto.savePasscode and then passed to the caller's callback.
 */
package com.alroro.dinotv

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

// Prompts for the backup passcode. Deliberately blunt about the
// consequence of losing it: the backup cannot be recovered without it.
object SyncPasscodeDialogs {

    private fun passcodeField(context: Context) = EditText(context).apply {
        // The password variation masks the typed characters, and it only applies together with
        // TYPE_CLASS_TEXT.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        hint = "Backup passcode"
        // Both colors are read from theme attributes, so the field matches whichever theme overlay
        // is active.
        setTextColor(context.themeColor(R.attr.tTextPrimary))
        setHintTextColor(context.themeColor(R.attr.tTextSecondary))
    }

    private fun wrap(context: Context, field: EditText): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24dp to pixels, e.g. 72 px at density 3.0, which gives 36 px top padding
            // and none at the bottom.
            val pad = (24 * context.resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(field)
        }
    }

    // Setting a NEW passcode (first backup): warns loudly before saving.
    fun promptSetPasscode(context: Context, onSet: (String) -> Unit) {
        val field = passcodeField(context)
        AlertDialog.Builder(context)
            .setTitle("Set a backup passcode")
            .setMessage(
                "Your backup is encrypted with this passcode.\n\n" +
                    "\u26a0\ufe0f Write it down and keep it safe. If you lose " +
                    "this passcode, your backup is gone FOREVER — it cannot be " +
                    "recovered or reset by anyone, including us."
            )
            .setView(wrap(context, field))
            .setPositiveButton("Save") { _, _ ->
                val pass = field.text?.toString()?.trim().orEmpty()
                // Length is counted after trimming, so "  ab  " counts as 2 and is rejected. The
                // button still dismisses the dialog, so the user has to open it again.
                if (pass.length < 4) {
                    Toast.makeText(context, "Use at least 4 characters.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // "Go back" only closes this confirmation dialog without saving, because the first
                // dialog has already been dismissed.
                AlertDialog.Builder(context)
                    .setTitle("Did you write it down?")
                    .setMessage("There is no way to recover your backup if you forget this passcode.")
                    .setPositiveButton("Yes, I saved it") { _, _ ->
                        SyncCrypto.savePasscode(context, pass)
                        // The callback runs after saving, so the caller gets a passcode that is
                        // already stored.
                        onSet(pass)
                    }
                    .setNegativeButton("Go back", null)
                    .show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Entering a passcode for an existing backup (restore).
    fun promptEnterPasscode(context: Context, onEntered: (String) -> Unit) {
        val field = passcodeField(context)
        AlertDialog.Builder(context)
            .setTitle("Enter your backup passcode")
            .setMessage("Enter the passcode you set when you first backed up.")
            .setView(wrap(context, field))
            .setPositiveButton("Restore") { _, _ ->
                val pass = field.text?.toString()?.trim().orEmpty()
                // Restore accepts any non-empty trimmed passcode and does not enforce the
                // 4-character minimum.
                if (pass.isEmpty()) {
                    Toast.makeText(context, "Enter your passcode.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The passcode is stored before the callback runs, in the same order as when
                // setting one.
                SyncCrypto.savePasscode(context, pass)
                onEntered(pass)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // True when an error message is about the passcode.
    fun isPasscodeError(message: String?): Boolean =
        message != null && message.contains("passcode", ignoreCase = true)
}
