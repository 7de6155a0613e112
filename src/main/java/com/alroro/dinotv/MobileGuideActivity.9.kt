package com.alroro.dinotv

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding

class MobileGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMobileGuideBinding
    private var selectedStream: LiveStream? = null
    private var appliedThemeId: String? = null

    private var pipSessionActive = false
    private var suppressRotationFullscreen = false
    private var manualFullscreen = false
    private var navigatingAwayFromGuide = false
    private var activityResumed = false
    private var deviceModeSwitchInProgress = false
    private val pipDismissHandler = Handler(Looper.getMainLooper())
    private lateinit var confirmPipDismissed: Runnable
    private val filterHandler = Handler(Looper.getMainLooper())
    private val epgAutoRefreshHandler = Handler(Looper.getMainLooper())
    private lateinit var epgAutoRefreshRunnable: Runnable
    private val overlayHandler = Handler(Looper.getMainLooper())
    private lateinit var hideOverlayRunnable: Runnable

    private fun exitManualFullscreen() {
        // Leaving fullscreen while a phone is still in landscape would otherwise meet the
        // automatic-fullscreen rule at once and re-enter it. This flag blocks that until it is
        // reset.
        suppressRotationFullscreen =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !isTabletDevice()
        manualFullscreen = false
        applyPhoneOrientationPreference()
        applyOrientationLayout(resources.configuration.orientation)
    }

    private fun enterImmersiveFullscreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun applyOrientationLayout(orientation: Int) {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val tablet = isTabletDevice()
        val automaticFullscreen =
            landscape &&
                !tablet &&
                autoRotateFullscreenEnabled() &&
                !suppressRotationFullscreen
        // Navigating away overrides both manual and automatic fullscreen.
        val safeImmersive = !navigatingAwayFromGuide &&
            (manualFullscreen || automaticFullscreen)

        if (safeImmersive) {
            binding.fullscreenToggle.setImageResource(R.drawable.ic_fullscreen_exit)
            binding.fullscreenToggle.contentDescription = "Exit full screen"
            binding.fullscreenToggle.visibility = VISIBLE
            binding.miniGuideButton.visibility = VISIBLE
            binding.lastChannelButton.visibility = VISIBLE
            binding.zoomOutButton.visibility = VISIBLE
            binding.zoomModeLabel.visibility = VISIBLE
            binding.zoomInButton.visibility = VISIBLE
            updateLastChannelButton()
            showPlayerOverlayControls()
            selectedStream?.let(::showChannelInfoOverlay)
            binding.mobileDock.visibility = GONE
            binding.searchBox.visibility = GONE
            binding.currentCategory.visibility = GONE
            binding.channelCount.visibility = GONE
            binding.guideLoading.visibility = GONE
            binding.channelList.visibility = GONE
            binding.playerMessage.visibility = GONE
            binding.playerContainer.updateLayoutParams {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            applyVideoZoomMode(showMessage = false)
            enterImmersiveFullscreen()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
        } else {
            binding.fullscreenToggle.setImageResource(R.drawable.ic_fullscreen_enter)
            binding.fullscreenToggle.contentDescription = "Enter full screen"
            binding.fullscreenToggle.visibility = VISIBLE
            binding.miniGuideButton.visibility = GONE
            binding.lastChannelButton.visibility = GONE
            binding.channelInfoOverlay.visibility = GONE
            binding.zoomOutButton.visibility = VISIBLE
            binding.zoomModeLabel.visibility = VISIBLE
            binding.zoomInButton.visibility = VISIBLE
            closeMobileMiniGuide()
            showPlayerOverlayControls()
            applyVideoZoomMode(showMessage = false)
            binding.mobileDock.visibility = VISIBLE
            binding.searchBox.visibility = VISIBLE
            binding.currentCategory.visibility = VISIBLE
            binding.channelCount.visibility = VISIBLE
            binding.channelList.visibility = VISIBLE
            // The height is in dp, converted to pixels. For example, 220 dp at density 2.75 gives
            // 605 px.
            val heightDp = if (tablet && landscape) 320 else 220
            binding.playerContainer.updateLayoutParams {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = (heightDp * resources.displayMetrics.density).toInt()
            }
            // Both branches hide the system bars. Only the player size and the visible controls
            // differ.
            enterImmersiveFullscreen()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
        }
        binding.playerContainer.requestLayout()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the mini guide first, then leaves fullscreen, and only then performs the
        // default back action.
        if (binding.mobileMiniGuidePanel.visibility == VISIBLE) {
            closeMobileMiniGuide()
        } else if (isFullscreenPlayerActive()) {
            exitManualFullscreen()
        } else {
            super.onBackPressed()
        }
    }

    override fun onUserLeaveHint() {
        // The UI is hidden before PiP entry so the small window shows only the player.
        hideUiForPictureInPicture()
        super.onUserLeaveHint()
        // Only API O up to, but not including, S enters PiP here. From S on, entry follows the
        // auto-enter setting in the PiP params, which prepareForSecondaryScreen turns off.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.S) {
            enterPictureInPictureIfPlaying()
        }
    }

    private fun routeToSelectedGuide() {
        // This guards against running twice. Handlers are cleared and the player is released only
        // once.
        if (deviceModeSwitchInProgress) return
        deviceModeSwitchInProgress = true
        overlayHandler.removeCallbacksAndMessages(null)
        pipDismissHandler.removeCallbacksAndMessages(null)
        pipSessionActive = false
        // This can run before binding is assigned, hence the check. The view is detached before
        // the shared player is released.
        if (::binding.isInitialized) binding.mobilePlayer.player = null
        PlayerSession.release()
        // The restart is posted so it runs after the current lifecycle callback returns.
        window.decorView.post { DeviceProfile.restartInCorrectGuide(this) }
    }

    private fun prepareForSecondaryScreen() {
        navigatingAwayFromGuide = true
        manualFullscreen = false
        suppressRotationFullscreen = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Failures are ignored so the rest of the teardown still runs.
            runCatching {
                setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAutoEnterEnabled(false)
                        .build()
                )
            }
        }
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        closeMobileMiniGuide()
        binding.playerOverlayControls.animate().cancel()
        binding.playerOverlayControls.visibility = GONE
        binding.channelInfoOverlay.visibility = GONE
        binding.playerLoading.visibility = GONE
        runCatching { PlayerSession.get(this).pause() }
        // By now navigatingAwayFromGuide is true, so this takes the non-fullscreen branch. That
        // branch still hides the system bars, so the lines below must come after it to show them
        // again.
        applyOrientationLayout(resources.configuration.orientation)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        supportActionBar?.show()
    }

    override fun onPause() {
        activityResumed = false
        super.onPause()
    }

    override fun onStop() {
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        super.onStop()
        // A PiP session that has stopped outside PiP mode may mean the PiP window was closed.
        // Dismissal is confirmed only after 1500 ms, and onStart or onResume cancel it if the
        // activity comes back first.
        if (pipSessionActive &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode)
        ) {
            pipDismissHandler.removeCallbacks(confirmPipDismissed)
            pipDismissHandler.postDelayed(confirmPipDismissed, 1500)
        } else if (!deviceModeSwitchInProgress &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode)
        ) {
            PlayerSession.get(this).pause()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!isTabletDevice() && autoRotateFullscreenEnabled()) {
            val orientation = resources.configuration.orientation
        }
        // Regaining focus can bring the system bars back, so immersive mode is applied again.
        if (hasFocus && isFullscreenPlayerActive() && !navigatingAwayFromGuide) {
            enterImmersiveFullscreen()
        } else if (hasFocus && navigatingAwayFromGuide) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            WindowCompat.setDecorFitsSystemWindows(window, true)
            WindowInsetsControllerCompat(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onStart() {
        super.onStart()
        activityResumed = true
        pipDismissHandler.removeCallbacks(confirmPipDismissed)
    }

    override fun onResume() {
        super.onResume()
        // Recreate when the theme changed since it was applied.
        appliedThemeId?.takeIf { applied ->
            applied != ThemeManager.current(this)
        }?.let {
            recreate()
            return
        }
        // Routing happens before the player is attached, so the wrong guide never binds the shared
        // session.
        if (!DeviceProfile.isCorrectGuideActivity(this)) {
            routeToSelectedGuide()
            return
        }
        activityResumed = true
        pipDismissHandler.removeCallbacks(confirmPipDismissed)
        pipSessionActive = false
        if (navigatingAwayFromGuide) {
            // On return from a secondary screen in phone landscape, automatic fullscreen stays off
            // until it is reset.
            navigatingAwayFromGuide = false
            suppressRotationFullscreen =
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !isTabletDevice()
        }
        // The player is attached again on every resume, because onDestroy and routeToSelectedGuide
        // detach it.
        binding.mobilePlayer.player = PlayerSession.get(this)
        updateAutomaticPictureInPicture()
        applyPhoneOrientationPreference()
        applyOrientationLayout(resources.configuration.orientation)
        applyFilter()
        applyNavBarPreferences()
        scheduleEpgAutoRefresh()
    }

    override fun onDestroy() {
        overlayHandler.removeCallbacksAndMessages(null)
        pipDismissHandler.removeCallbacksAndMessages(null)
        filterHandler.removeCallbacksAndMessages(null)
        epgAutoRefreshHandler.removeCallbacksAndMessages(null)
        binding.mobilePlayer.player = null
        // The shared player is released only on a real finish. That excludes rotation, a live PiP
        // session, and a device-mode switch, which has already released it.
        if (isFinishing && !isChangingConfigurations &&
            !pipSessionActive && !deviceModeSwitchInProgress) {
            PlayerSession.release()
        }
        super.onDestroy()
    }

    private inner class PhonePlayerGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (!isFullscreenPlayerActive()) {
                // Outside fullscreen, a tap enters fullscreen only when a stream is selected. The
                // tap is consumed either way.
                if (selectedStream != null) enterManualFullscreen()
                return true
            }
            showPlayerOverlayControls()
            selectedStream?.let { showChannelInfoOverlay(it) }
            return true
        }

        /**
         * Returning true from onDown is needed, or the detector delivers no later tap events.
         */
        override fun onDown(e: MotionEvent): Boolean = true
    }

}
