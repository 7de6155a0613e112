package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.AspectRatioFrameLayout
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding
import kotlinx.coroutines.launch

class MobileGuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMobileGuideBinding
    private lateinit var adapter: MobileGuideAdapter
    private var allRows: List<MobileChannelUi> = emptyList()
    private var manualFullscreen = false
    private var suppressRotationFullscreen = false
    private var navigatingAwayFromGuide = false
    private lateinit var mobileMiniGuideAdapter: MiniGuideAdapter
    private lateinit var settingsLauncher: ActivityResultLauncher<Intent>
    private var videoZoomIndex = 0
    private val videoZoomModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    )
    /**
     * The labels are matched to videoZoomModes by index, so both lists must keep the same order
     * and length.
     */
    private val videoZoomLabels = listOf("Fit", "Fill", "Crop")
    // ── Mini-guide helpers ────────────────────────────────────────────────

    private fun loadMobileMiniGuideEpg(streamId: Int) {
        lifecycleScope.launch {
            // Any failure in this block, including date parsing or formatting, yields the "No
            // guide information" placeholder instead of propagating.
            val data = runCatching {
                val channel = allRows.firstOrNull { row -> row.stream.stream_id == streamId }
                val now = System.currentTimeMillis()
                // Prefer the EPG already loaded for this channel; fall back to an
                // on-demand fetch only when the row hasn't loaded its EPG yet.
                val epg = channel?.programs?.takeIf { it.isNotEmpty() }
                    ?: runCatching {
                        // A failed fetch becomes an empty list, so cur and next are null and the
                        // placeholder title is shown.
                        PlaylistRepository.epg(this@MobileGuideActivity, streamId, 2)
                            .epg_listings.mapNotNull { toEpgEntry(it) }
                    }.getOrDefault(emptyList())
                // Currently airing entry: start <= now < end.
                val cur = epg.firstOrNull {
                    (EpgUtils.parseDate(it.start)?.time ?: Long.MAX_VALUE) <= now &&
                        now < (EpgUtils.parseDate(it.end)?.time ?: Long.MIN_VALUE)
                } ?: epg.firstOrNull()
                // The next entry is the first one starting after now. An unparseable start maps to
                // Long.MIN_VALUE and never qualifies. If none qualifies, the second entry is used,
                // which may be null.
                val next = epg.firstOrNull {
                    (EpgUtils.parseDate(it.start)?.time ?: Long.MIN_VALUE) > now
                } ?: epg.getOrNull(1)
                MiniGuideEpgUi(
                    cur?.title?.let(EpgUtils::cleanText)?.takeIf { it.isNotBlank() }
                        ?: "No guide information",
                    cur?.let {
                        "${EpgUtils.formatTime(this@MobileGuideActivity, it.start)} – ${EpgUtils.formatTime(this@MobileGuideActivity, it.end)}"
                    }.orEmpty(),
                    next?.title?.let(EpgUtils::cleanText).orEmpty(),
                    cur?.let(EpgUtils::progress) ?: 0
                )
            }.getOrDefault(MiniGuideEpgUi("No guide information", "", "", 0))
            // The coroutine can resume after the activity has finished or been destroyed, and the
            // adapter is lateinit, so the result is dropped unless all three checks pass.
            if (!isFinishing && !isDestroyed && ::mobileMiniGuideAdapter.isInitialized) {
                mobileMiniGuideAdapter.updateEpg(streamId, data)
            }
        }
    }

    private fun streamUrlOrNull(streamId: Int): String? =
        PlaylistRepository.streamUrlOrNull(this, streamId)

    // ══════════════════════════════════════════════════════════════════════

    // ── Orientation ────────────────────────────────────────────────────────

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Returning to portrait clears the suppression, so a later rotation is evaluated afresh.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            suppressRotationFullscreen = false
        }
        // While leaving for another screen, the portrait lock below is skipped and the layout just
        // follows the new orientation.
        if (navigatingAwayFromGuide) {
            applyOrientationLayout(newConfig.orientation)
            return
        }
        // Phones without auto-rotate fullscreen are kept in portrait unless fullscreen was requested.
        if (!manualFullscreen && !isTabletDevice() && !autoRotateFullscreenEnabled() &&
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            // Forcing portrait causes another configuration change, so this returns without
            // applying the landscape layout.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        applyOrientationLayout(newConfig.orientation)
    }

    // ── Video zoom ────────────────────────────────────────────────────────

    private fun changeVideoZoom(direction: Int) {
        // Clamped to the valid range, so stepping past either end stays there. For example, index
        // 2 with direction +1 stays 2 (Crop).
        videoZoomIndex = (videoZoomIndex + direction).coerceIn(videoZoomModes.indices)
        getSharedPreferences("mobile_player", MODE_PRIVATE)
            .edit()
            .putInt("video_zoom_index", videoZoomIndex)
            .apply()
        applyVideoZoomMode(showMessage = true)
        showPlayerOverlayControls()
    }

    private fun applyVideoZoomMode(showMessage: Boolean) {
        // This can be called before the binding exists; it does nothing in that case.
        if (!::binding.isInitialized) return
        val b = binding
        // Clamped again so a stored out-of-range value never indexes past the lists.
        videoZoomIndex = videoZoomIndex.coerceIn(videoZoomModes.indices)
        b.mobilePlayer.setResizeMode(videoZoomModes[videoZoomIndex])
        b.zoomModeLabel.text = videoZoomLabels[videoZoomIndex]
        // The zoom buttons are disabled at the first and last modes and dimmed to 0.45 alpha when
        // disabled.
        b.zoomOutButton.isEnabled = videoZoomIndex > videoZoomModes.indices.first
        b.zoomInButton.isEnabled = videoZoomIndex < videoZoomModes.indices.last
        b.zoomOutButton.alpha = if (b.zoomOutButton.isEnabled) 1f else 0.45f
        b.zoomInButton.alpha = if (b.zoomInButton.isEnabled) 1f else 0.45f
        if (showMessage) {
            Toast.makeText(this, "Video size: ${videoZoomLabels[videoZoomIndex]}", Toast.LENGTH_SHORT).show()
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // ── Source capability flags ────────────────────────────────────────────

    private fun vodAvailable(): Boolean =
        Session.type(this) == "xtream" &&
            !getSharedPreferences("dino_tv_ui", MODE_PRIVATE).getBoolean("hide_vod_nav", false)

    /**
     * The entry is shown unless explicitly hidden. Unlike VOD, it does not depend on the session
     * type.
     */
    private fun myMediaAvailable(): Boolean =
        !getSharedPreferences("dino_tv_ui", MODE_PRIVATE).getBoolean("hide_my_media_nav", false)

    // ── Navigation ─────────────────────────────────────────────────────────

    private fun openVodScreen() {
        // This runs before the Pro check, whether or not the screen is opened.
        prepareForSecondaryScreen()
        BillingManager.requireProOrPrompt(this, "VOD") {
            startActivity(VodCatalogActivity.intent(this, false))
        }
    }

    private fun openMyMediaScreen() {
        prepareForSecondaryScreen()
        BillingManager.requireProOrPrompt(this, "Plex/Emby integration") {
            startActivity(Intent(this, MyMediaActivity::class.java))
        }
    }

    private fun openMultiviewScreen() {
        prepareForSecondaryScreen()
        BillingManager.requireProOrPrompt(this, "Multiview") {
            startActivity(Intent(this, MultiviewActivity::class.java))
        }
    }

    // Offers whichever library features are available — VOD and/or My Media.
    private fun openLibrary() {
        val vod = vodAvailable()
        val media = myMediaAvailable()
        // If neither feature is available, nothing is opened.
        when {
            vod && media -> AlertDialog.Builder(this)
                .setTitle("Library")
                .setItems(arrayOf("Movies & TV (VOD)", "My Media (Plex / Emby)")) { _, i ->
                    if (i == 0) openVodScreen() else openMyMediaScreen()
                }
                .setNegativeButton("Cancel", null)
                .show()
            vod -> openVodScreen()
            media -> openMyMediaScreen()
        }
    }

    // Overflow menu with the secondary source actions.
    private fun showMoreMenu() {
        // The order of these items must match the index branches below.
        val items = arrayOf("Switch Provider", "Manage Channels", "Settings")
        AlertDialog.Builder(this)
            .setTitle("More")
            .setItems(items) { _, index ->
                when (index) {
                    0 -> {
                        prepareForSecondaryScreen()
                        startActivity(
                            Intent(this, LoginActivity::class.java)
                                .putExtra("manage_providers", true)
                        )
                    }
                    1 -> {
                        prepareForSecondaryScreen()
                        BillingManager.requireProOrPrompt(this, "Manage Channels") {    // Pro feature
                            openManageChannels()
                        }
                    }
                    2 -> {
                        prepareForSecondaryScreen()
                        // This goes through the result launcher so that changes made in Settings
                        // come back to this activity.
                        settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}
