/*
 * Shows the saved media server profiles as a hand-built list of rows, or skips straight to one
 * server when the choice is clear. On create, unless the launching intent asks for the list, a
 * default profile or a lone profile is opened and this screen finishes; otherwise the list is
 * drawn. The list is rebuilt from MediaServerProfileStore on resume, when the add-server screen
 * returns and after a removal. Tapping a row opens that server's home screen, and long-pressing
 * asks whether to remove it.
 */
package com.alroro.dinotv

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityMyMediaBinding

/**
 * "My Media" hub: lists the connected Plex / Jellyfin / Emby servers.
 */
class MyMediaActivity : AppCompatActivity() {

    companion object {
        /**
         * When true, the list is shown even if a default or single profile would otherwise open
         * directly.
         */
        const val EXTRA_SHOW_LIST = "show_list"
    }

    private lateinit var binding: ActivityMyMediaBinding

    /**
     * Registered as a field initializer, so it exists before the activity starts; the result data
     * is ignored and the list is simply rebuilt.
     */
    private val addServerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            renderServers()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the layout is inflated, so any theme it sets is in place for the views.
        ThemeManager.apply(this)
        binding = ActivityMyMediaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.addServer.setOnClickListener {
            addServerLauncher.launch(Intent(this, AddMediaServerActivity::class.java))
        }
        binding.backToGuide.setOnClickListener { finish() }

        // Single profile / an explicit default → open straight into it (skip this
        // screen entirely). Several profiles with no default → show the Servers list.
        val autoOpen = !intent.getBooleanExtra(EXTRA_SHOW_LIST, false) && maybeAutoOpen()
        if (!autoOpen) renderServers()
    }

    /**
     * The default wins when its id matches a profile; otherwise exactly one profile is needed,
     * since singleOrNull gives null for zero or several. E.g. two profiles and no matching default
     * return false and the list is shown.
     */
    private fun maybeAutoOpen(): Boolean {
        val all = MediaServerProfileStore.all(this)
        val defaultId = MediaServerProfileStore.defaultServerId(this)
        val target = all.firstOrNull { it.id == defaultId }
            ?: all.singleOrNull()
            ?: return false
        openServer(target)
        finish()
        return true
    }

    /**
     * Rebuilds the rows each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        renderServers()
    }

    /** Servers list, one row per server with dividers between them. */
    private fun renderServers() {
        // Old rows are cleared first, because rows are appended on every call.
        binding.serverList.removeAllViews()
        val servers = MediaServerProfileStore.all(this)
        binding.emptyState.visibility = if (servers.isEmpty()) View.VISIBLE else View.GONE
        binding.serverList.visibility = if (servers.isEmpty()) View.GONE else View.VISIBLE
        // Dividers go only between rows, so three servers get two dividers.
        servers.forEachIndexed { index, server ->
            if (index > 0) binding.serverList.addView(divider())
            binding.serverList.addView(serverRow(server))
        }
    }

    private fun divider(): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (1 * resources.displayMetrics.density).toInt()
        ).apply {
            marginStart = (14 * resources.displayMetrics.density).toInt()
            marginEnd = (14 * resources.displayMetrics.density).toInt()
        }
        setBackgroundColor(themeColor(R.attr.tPanelAlt))
    }

    /** A list row for one connected server: name + platform. */
    private fun serverRow(server: MediaServerProfile): View {
        val d = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Focusable and clickable so the row can be reached with keyboard or remote navigation
            // as well as touch.
            isFocusable = true
            isClickable = true
            minimumHeight = (52 * d).toInt()
            gravity = Gravity.CENTER_VERTICAL
            val pad = (14 * d).toInt()
            val vPad = (10 * d).toInt()
            setPadding(pad, vPad, pad, vPad)
            setBackgroundResource(R.drawable.menu_row_selector)
            // Server name.
            addView(TextView(this@MyMediaActivity).apply {
                text = server.name
                setTextColor(themeColor(R.attr.tTextPrimary))
                textSize = 15f
            })
            // Platform beneath, smaller and muted.
            addView(TextView(this@MyMediaActivity).apply {
                text = platformLabel(server.type)
                setTextColor(themeColor(R.attr.tTextSecondary))
                textSize = 12f
            })
            // Tap opens this server; long-press removes it.
            setOnClickListener { openServer(server) }
            setOnLongClickListener {
                confirmRemove(server)
                true
            }
        }
    }

    /**
     * Every type other than "plex", including "jellyfin", opens the Emby home screen.
     */
    private fun openServer(server: MediaServerProfile) {
        startActivity(
            if (server.type == "plex") PlexHomeActivity.intent(this, server)
            else EmbyHomeActivity.intent(this, server)
        )
    }

    /**
     * Unknown types are shown as their raw string.
     */
    private fun platformLabel(type: String): String = when (type) {
        "jellyfin" -> "Jellyfin"
        "emby" -> "Emby"
        "plex" -> "Plex"
        else -> type
    }

    private fun confirmRemove(server: MediaServerProfile) {
        AlertDialog.Builder(this, R.style.Theme_DinoTV_Dialog)
            .setTitle("Remove ${server.name}?")
            .setMessage("This disconnects the server from Sample TV App. You can add it again anytime.")
            .setPositiveButton("Remove") { _, _ ->
                MediaServerProfileStore.remove(this, server.id)
                // Redraws from the store so the removed row disappears; if it was the last one,
                // the empty state shows instead.
                renderServers()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
