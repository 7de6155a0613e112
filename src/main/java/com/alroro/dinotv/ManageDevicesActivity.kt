/*
 * Fetches the account's devices with DeviceManager.listDevices and rebuilds the whole view column
 * in its callback. Every action that succeeds (removing a device, making this device the backup
 * one, buying a slot) calls load again, so the screen always redraws from a fresh listing.
 * Failures show a toast instead.
 */
package com.alroro.dinotv

import android.os.Bundle
import android.text.format.DateUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** The account's devices (no layout: views are built here). Remove a device, make this one the
 *  auto-backup device, or buy an extra slot. */
class ManageDevicesActivity : AppCompatActivity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        // 16 dp converted to pixels for this screen's density; for example, a density of 2.0 gives
        // 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        setContentView(ScrollView(this).apply { setBackgroundColor(themeColor(R.attr.tBg)); addView(list) })
        title = "Manage Devices"
        load()
    }

    /**
     * Clearing the column first makes each reload replace the previous listing instead of
     * appending to it.
     */
    private fun load() {
        DeviceManager.listDevices(this) { devices, limit ->
            list.removeAllViews()
            list.addView(text("${devices.size} of $limit devices on this account", 18f))
            devices.forEach { d ->
                val seen = if (d.lastSeen > 0) DateUtils.getRelativeTimeSpanString(d.lastSeen) else "never"
                val mark = if (d.isThisDevice) " (this device)" else ""
                list.addView(text("${d.name}$mark\n${d.platform} · last seen $seen", 15f).apply {
                    isFocusable = true; isClickable = true
                    // Tapping any device row, including this device's own, asks to remove it.
                    setOnClickListener { confirmRemove(d) }
                })
            }
            // Uses the cached flag rather than a new request. The button is disabled when this
            // device already runs the backups.
            val auto = DeviceManager.isThisDeviceAutoBackupCached(this)
            list.addView(button(if (auto) "This device runs automatic backups" else "Use this device for automatic backups") {
                DeviceManager.setThisDeviceAsAutoBackup(this) { ok, error -> if (ok) load() else toast(error) }
            }.apply { isEnabled = !auto })
            list.addView(button("Buy an extra device slot") {
                DeviceManager.purchaseExtraSlot(this) { result ->
                    if (result is DeviceManager.Result.Error) toast(result.message) else load()
                }
            })
            list.addView(button("Close") { finish() })
        }
    }

    private fun confirmRemove(device: DeviceManager.DeviceInfo) {
        AlertDialog.Builder(this, R.style.Theme_DinoTV_Dialog)
            .setTitle("Remove ${device.name}?")
            .setMessage("It will need to sign in again to use cloud sync.")
            .setPositiveButton("Remove") { _, _ ->
                DeviceManager.removeDevice(this, device.id) { ok, error -> if (ok) load() else toast(error) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun text(value: String, size: Float) = TextView(this).apply {
        text = value; textSize = size
        setTextColor(themeColor(R.attr.tTextPrimary))
        // These 12s are raw pixels and are not scaled by density, unlike the outer padding.
        setPadding(0, 12, 0, 12)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /**
     * A null error message falls back to the generic text.
     */
    private fun toast(message: String?) {
        Toast.makeText(this, message ?: "Something went wrong.", Toast.LENGTH_LONG).show()
    }
}
