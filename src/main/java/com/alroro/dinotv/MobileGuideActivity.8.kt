package com.alroro.dinotv

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.text.InputType
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding

// This part of MobileGuideActivity handles the navigation dock and its labels, the channel
// search dialog, the player overlay controls, picture-in-picture entry and exit, and
// fullscreen orientation. The members below are declared in other parts of the class:
//   private fun vodAvailable(): Boolean
//   private fun myMediaAvailable(): Boolean
//   private fun applyOrientationLayout(orientation: Int)
class MobileGuideActivity : AppCompatActivity() {
    private var activityResumed = false
    private lateinit var binding: ActivityMobileGuideBinding
    private var manualFullscreen = false
    private var navigatingAwayFromGuide = false
    private var pipSessionActive = false
    private var suppressRotationFullscreen = false
    private var searchText: String = ""
    private lateinit var hideChannelInfoRunnable: Runnable
    private lateinit var pipDismissHandler: Handler
    private lateinit var confirmPipDismissed: Runnable
    private lateinit var overlayHandler: Handler
    private lateinit var hideOverlayRunnable: Runnable

    private fun applyNavBarPreferences() {
        // This can run before the binding is inflated; it then does nothing.
        if (!::binding.isInitialized) return
        val prefs = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)

        // Media button: hide if neither VOD nor my-media is available
        val vodAvailable = vodAvailable()
        val myMediaAvailable = myMediaAvailable()
        val anyMedia = vodAvailable || myMediaAvailable
        if (!anyMedia) {
            binding.libraryButton.visibility = View.GONE
        } else {
            binding.libraryButton.visibility = View.VISIBLE
            val (iconRes, label) = when {
                vodAvailable && myMediaAvailable ->
                    Pair(R.drawable.ic_dock_library, "Library")
                vodAvailable ->
                    Pair(R.drawable.ic_dock_vod, "VOD")
                else ->
                    Pair(R.drawable.ic_dock_mymedia, "My Media")
            }
            binding.libraryIcon.setImageResource(iconRes)
            binding.libraryLabel.text = label
            binding.libraryButton.contentDescription = label
        }

        // Multiview: hide if disabled
        binding.multiviewButton.visibility =
            if (prefs.getBoolean("hide_multiview_nav", false)) View.GONE else View.VISIBLE

        // Compact search: swap between full search box and search icon button
        val compactSearch = prefs.getBoolean("compact_search", false)
        binding.searchBox.visibility = if (compactSearch) View.GONE else View.VISIBLE
        binding.searchDockButton.visibility = if (compactSearch) View.VISIBLE else View.GONE

        // Hide text labels under dock icons: hide every child that is a TextView inside the dock
        val hideLabels = prefs.getBoolean("hide_nav_labels", false)
        for (index in 0 until binding.mobileDock.childCount) {
            // Only direct TextView children of each ViewGroup slot are toggled. Children that are
            // not ViewGroups are skipped.
            val slot = binding.mobileDock.getChildAt(index) as? ViewGroup ?: continue
            for (j in 0 until slot.childCount) {
                (slot.getChildAt(j) as? TextView)?.visibility =
                    if (hideLabels) View.GONE else View.VISIBLE
            }
        }
    }

    private fun showChannelSearchDialog() {
        val input = EditText(this).apply {
            hint = "Channel name"
            setText(searchText)
            // Puts the cursor after the pre-filled query.
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(themeColor(this@MobileGuideActivity, R.attr.tTextPrimary))
            setHintTextColor(themeColor(this@MobileGuideActivity, R.attr.tTextSecondary))
        }
        // 20 dp converted to pixels. For example, density 3.0 gives 60 px at the sides and 30 px
        // at the top.
        val horizontalPadding = (resources.displayMetrics.density * 20).toInt()
        val container = FrameLayout(this).apply {
            setPadding(horizontalPadding, horizontalPadding / 2, horizontalPadding, 0)
            addView(input)
        }

        AlertDialog.Builder(this)
            .setTitle("Search channels")
            .setView(container)
            .setPositiveButton("Search") { _, _ ->
                binding.searchBox.setText(input.text.toString().trim())
            }
            .setNeutralButton("Clear") { _, _ ->
                binding.searchBox.setText("")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showPlayerOverlayControls() {
        // isInPictureInPictureMode only exists from API 24, so the version check must come first.
        val isPipMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            isInPictureInPictureMode
        if (isPipMode) {
            hideUiForPictureInPicture()
            return
        }

        val isFullscreenPlayer = isFullscreenPlayerActive()
        if (!isFullscreenPlayer) {
            // Cancel any pending hide first, so only one 3000 ms hide timer is ever queued.
            overlayHandler.removeCallbacks(hideOverlayRunnable)
            // Phone portrait guide: only the fullscreen toggle stays visible
            binding.mobilePlayPause.visibility = android.view.View.GONE
            binding.lastChannelButton.visibility = android.view.View.GONE
            binding.miniGuideButton.visibility = android.view.View.GONE
            binding.zoomOutButton.visibility = android.view.View.GONE
            binding.zoomModeLabel.visibility = android.view.View.GONE
            binding.zoomInButton.visibility = android.view.View.GONE
            binding.fullscreenToggle.visibility = android.view.View.VISIBLE
            binding.playerOverlayControls.visibility = android.view.View.VISIBLE
            binding.playerOverlayControls.alpha = 1f
            overlayHandler.postDelayed(hideOverlayRunnable, 3000L)
            return
        }

        overlayHandler.removeCallbacks(hideOverlayRunnable)
        // Refresh the glyph before showing it, since playback may have changed while the overlay
        // was hidden.
        updateMobilePlayPauseIcon()
        // Always show play/pause in fullscreen so the user can control playback.
        binding.mobilePlayPause.visibility = android.view.View.VISIBLE
        binding.playerOverlayControls.visibility = android.view.View.VISIBLE
        binding.playerOverlayControls.alpha = 1f
        overlayHandler.postDelayed(hideOverlayRunnable, 3000L)
    }

    private fun updateMobilePlayPauseIcon() {
        if (!::binding.isInitialized) return
        val player = PlayerSession.get(this)
        // playWhenReady reflects the requested state, so the icon shows pause even while
        // buffering.
        binding.mobilePlayPause.text = if (player.playWhenReady) "⏸" else "▶"
    }

    /** Hides the play/pause indicator after playback starts (only shows it when paused). */
    private fun hideMobilePlayPauseUnlessPaused() {
        if (!::binding.isInitialized) return
        val player = PlayerSession.get(this)
        if (player.playWhenReady) {
            binding.mobilePlayPause.visibility = android.view.View.GONE
        }
    }

    private fun toggleMobilePlayPause() {
        val player = PlayerSession.get(this)
        if (player.playWhenReady) {
            player.pause()
        } else {
            player.play()
        }
        updateMobilePlayPauseIcon()
        // If we just resumed playback, let the overlay auto-hide. If we just paused, keep it visible.
        if (player.playWhenReady) {
            showPlayerOverlayControls()
        } else {
            // After pausing, cancel the auto-hide so the controls stay on screen until playback
            // resumes.
            overlayHandler.removeCallbacks(hideOverlayRunnable)
            binding.mobilePlayPause.visibility = android.view.View.VISIBLE
            binding.playerOverlayControls.visibility = android.view.View.VISIBLE
            binding.playerOverlayControls.alpha = 1f
        }
    }

    private fun hideUiForPictureInPicture() {
        if (!::binding.isInitialized) return
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.removeCallbacks(hideChannelInfoRunnable)
        // Cancel running fades first, otherwise an animation in progress could restore alpha after
        // the views are hidden.
        binding.playerOverlayControls.animate().cancel()
        binding.channelInfoOverlay.animate().cancel()
        binding.playerOverlayControls.alpha = 0f
        binding.playerOverlayControls.visibility = android.view.View.GONE
        binding.lastChannelButton.visibility = android.view.View.GONE
        binding.miniGuideButton.visibility = android.view.View.GONE
        binding.zoomOutButton.visibility = android.view.View.GONE
        binding.zoomModeLabel.visibility = android.view.View.GONE
        binding.zoomInButton.visibility = android.view.View.GONE
        binding.fullscreenToggle.visibility = android.view.View.GONE
        binding.channelInfoOverlay.alpha = 0f
        binding.channelInfoOverlay.visibility = android.view.View.GONE
        binding.playerMessage.visibility = android.view.View.GONE
        binding.mobileMiniGuidePanel.visibility = android.view.View.GONE
    }

    private fun updateAutomaticPictureInPicture() {
        // setAutoEnterEnabled needs API 31. Auto-enter is switched on only while a media item is
        // loaded, so the app never shrinks to an empty picture-in-picture window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val hasVideo = PlayerSession.get(this).currentMediaItem != null
        setPictureInPictureParams(
            PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .setAutoEnterEnabled(hasVideo)
                .build()
        )
    }

    private fun enterPictureInPictureIfPlaying() {
        // PictureInPictureParams and enterPictureInPictureMode(params) need API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, "Picture-in-picture is not supported on this device.", Toast.LENGTH_SHORT).show()
            return
        }
        val hasVideo = PlayerSession.get(this).currentMediaItem != null
        if (!hasVideo) {
            Toast.makeText(this, "Start a channel before using picture-in-picture.", Toast.LENGTH_SHORT).show()
            return
        }
        // Fixed 16:9 window regardless of the stream's real aspect ratio.
        enterPictureInPictureMode(
            PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
        )
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        if (isInPictureInPictureMode) {
            pipSessionActive = true
            // A picture-in-picture window is not treated as resumed, even though the activity may
            // still be running.
            activityResumed = false
            pipDismissHandler.removeCallbacks(confirmPipDismissed)
            hideUiForPictureInPicture()
            binding.mobileDock.visibility = android.view.View.GONE
            binding.searchBox.visibility = android.view.View.GONE
            binding.currentCategory.visibility = android.view.View.GONE
            binding.channelCount.visibility = android.view.View.GONE
            binding.guideLoading.visibility = android.view.View.GONE
            binding.channelList.visibility = android.view.View.GONE
            // The player fills the whole window while the guide views above are gone. The layout
            // is restored on exit through applyOrientationLayout.
            binding.playerContainer.layoutParams = binding.playerContainer.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            return
        }

        // Leaving picture-in-picture only schedules confirmPipDismissed after 1500 ms. If the
        // window goes back into picture-in-picture first, the removeCallbacks on entry cancels it.
        // It is only scheduled when a picture-in-picture session was actually entered.
        if (pipSessionActive) {
            pipDismissHandler.removeCallbacks(confirmPipDismissed)
            pipDismissHandler.postDelayed(confirmPipDismissed, 1500)
        }

        // Rebuild the layout from the real current orientation, because picture-in-picture
        // overrode the player size.
        applyOrientationLayout(resources.configuration.orientation)
        showPlayerOverlayControls()
    }

    /**
     * A smallest width of at least 600 dp is treated as a tablet, whatever the current
     * orientation.
     */
    private fun isTabletDevice(): Boolean =
        resources.configuration.smallestScreenWidthDp >= 600

    private fun applyPhoneOrientationPreference() {
        // Manual fullscreen has locked sensor landscape, so this must not overwrite it.
        if (manualFullscreen) return
        requestedOrientation = if (isTabletDevice() || autoRotateFullscreenEnabled()) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun autoRotateFullscreenEnabled(): Boolean {
        return getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getBoolean("auto_rotate_fullscreen", true)
    }

    private fun isFullscreenPlayerActive(): Boolean {
        // Landscape counts as fullscreen automatically only on phones, only with
        // auto_rotate_fullscreen on (default true), and only when not suppressed.
        val landscapeAuto = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            !isTabletDevice() &&
            autoRotateFullscreenEnabled() &&
            !suppressRotationFullscreen
        // navigatingAwayFromGuide overrides both rules. Manual fullscreen ignores device size, the
        // auto-rotate preference and suppression.
        return !navigatingAwayFromGuide && (manualFullscreen || landscapeAuto)
    }

    private fun enterManualFullscreen() {
        // Clearing suppression lets landscape count as fullscreen again by the automatic rule once
        // manualFullscreen is cleared.
        suppressRotationFullscreen = false
        manualFullscreen = true
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The landscape layout is applied at once instead of waiting for the configuration change
        // from the orientation request.
        applyOrientationLayout(Configuration.ORIENTATION_LANDSCAPE)
    }
}
