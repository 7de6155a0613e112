package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class GuideActivity : AppCompatActivity() {
    internal val epgCache = HashMap<Int, List<EpgEntry>>()
    internal val epgInFlight = HashSet<Int>()
    private var loadedStreams: List<LiveStream> = emptyList()

    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.data?.getStringExtra("settings_action")) {
                "playback_mode_changed" -> rebuildPreviewPlayer()
                "refresh" -> refreshPlaylistAndEpg(showMessage = true)
                "interface_changed" -> {
                    // Relaunch the matching guide class if the chosen layout differs
                    // from this one; otherwise just refresh in place.
                    if (!DeviceProfile.isCorrectGuideActivity(this)) {
                        routeToSelectedGuide()
                    } else {
                        applyGuideFontSize()
                        refreshPlaylistAndEpg(showMessage = false)
                    }
                }
            }
        }
    private val manageFavoritesLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Favorites may have changed, so the current category is applied again without
            // restoring focus.
            applyCategory(restoreFocus = false)
        }
    private val manageChannelsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshPlaylistAndEpg(showMessage = false)
        }

    private val fullScreenLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // A missing result or a missing extra both fall back to -1, which the next check
            // rejects along with any non-positive id.
            val streamId = result.data?.getIntExtra("current_stream_id", -1) ?: -1
            if (streamId <= 0) return@registerForActivityResult

            // Only a stream still present in the loaded rows can be shown; otherwise the preview
            // is left as it was.
            val stream = allRows.firstOrNull { it.stream.stream_id == streamId }?.stream ?: return@registerForActivityResult

            // Keep the stream that was playing full screen and show it in the preview.
            activePreviewStreamId = streamId
            lastPreviewStreamId = null
            // This flag is set only while the rebind below runs and is cleared at the end of this
            // block, so it is already false when the posted runnable runs.
            returningFromFullScreen = true
            binding.selectedProgramTitle.text = stream.name
            binding.selectedProgramTime.text = "Playing in preview"
            binding.selectedProgram.text = "Instant Tune kept the same stream active while returning from full screen."
            ensurePreviewPlayer()
            // Rebind the shared player to the preview surface.
            val player = PlayerSession.get(this)
            previewPlayer = player
            // PlayerView ignores being given the player it already holds, so clearing it first
            // forces the surface to be attached again.
            binding.guidePreview.player = null         // detach
            binding.guidePreview.player = player       // reattach
            binding.previewLoading.visibility = View.VISIBLE
            binding.previewStatus.visibility = View.GONE
            // Resume the shared player without re-tuning.
            player.playWhenReady = true
            // Only an idle player needs prepare; a player that is buffering or ready keeps its
            // current media, so the stream is not tuned again.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
            // Re-bind and resume once more on the next frame if still resumed.
            binding.guidePreview.removeCallbacks(previewResumeRunnable)
            previewResumeRunnable = Runnable {
                // The runnable runs a frame later, when the activity may have paused or started
                // finishing, so it acts only while still resumed.
                val resumedNow = !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                Log.w("GuideActivity", "instant-tune resumeRunnable FIRED: stillResumed=$resumedNow")
                if (resumedNow) {
                    binding.guidePreview.player = player
                    player.playWhenReady = true
                    player.play()
                    updatePreviewLoadingState(player)
                }
            }.also { binding.guidePreview.post(it) }
            updatePreviewLoadingState(player)
            returningFromFullScreen = false
        }

    private lateinit var binding: ActivityGuideBinding
    private lateinit var guideAdapter: GuideAdapter
    private var categoryAdapter: CategoryAdapter? = null
    private var allRows: List<GuideChannelUi> = emptyList()
    private var visibleRows: List<GuideChannelUi> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    private var providerCategories: List<LiveCategory> = emptyList()
    private var previewPlayer: ExoPlayer? = null
    private var previewListenerPlayer: ExoPlayer? = null
    private var previewResumeRunnable: Runnable? = null
    private var activePreviewStreamId: Int? = null
    private var lastPreviewStreamId: Int? = null
    private var returningFromFullScreen = false
    private var channelActionsDialog: AlertDialog? = null
    private var selectedCategoryId = "__all__"
    private var pendingRestoreStreamId: Int? = null
    private var pendingRestoreRowOffset = 0
    private var pendingRestoreRowPosition = 0
    private var pendingRestoreTimelineX = 0
    internal var refreshGeneration = 0
    internal var headerFocusGeneration = 0L
    private var refreshJob: Job? = null
    private var suppressChannelClickUntil = 0L
    private var centerHoldHandled = false
    private var leftHoldHandled = false
    private var awaitingExitConfirmation = false
    private var deviceModeSwitchInProgress = false
    private var resumeAttempted = false
    private var appliedThemeId: String? = null
    private var epgEnabled = false
    private var guideStartMs = GuideTimeScale.roundedHalfHourStart()
    private val guideStatePrefs: SharedPreferences by lazy { getSharedPreferences("guide_state", MODE_PRIVATE) }
    private val guideClockHandler = Handler(Looper.getMainLooper())
    private val guideClockRunnable = object : Runnable {
        override fun run() {
            // Roll the guide window forward if needed, then move the current-time line.
            rollGuideWindowIfNeeded()
            updateCurrentTimeLine()
            // This reposts itself every 30 seconds until its callbacks are removed from
            // guideClockHandler.
            guideClockHandler.postDelayed(this, 30_000L)
        }
    }

    // Every 15 minutes, refreshes the EPG when the configured interval is due or the
    // last guide refresh is more than 4 hours old.
    private val epgAutoRefreshHandler = Handler(Looper.getMainLooper())
    private val epgAutoRefreshRunnable = object : Runnable {
        override fun run() {
            val xmltvUrl = PlaylistRepository.xmlTvUrl(this@GuideActivity)
            // A blank XMLTV URL gives no cache age, and null is passed on to the interval check.
            val cacheAgeMs = if (xmltvUrl.isBlank()) null
                             else XmlTvRepository.cacheAgeMs(this@GuideActivity, xmltvUrl)
            // Force a refresh past 4h regardless of the configured interval.
            val lastRefreshMs = lastGuideRefreshAgeMs()
            // 4 * 60 * 60 * 1000 = 14,400,000 ms. A refresh time that was never recorded never
            // forces a refresh.
            val forcedByStaleness = lastRefreshMs != null && lastRefreshMs > 4 * 60 * 60 * 1000L
            if (EpgAutoRefresh.isIntervalDue(this@GuideActivity, cacheAgeMs) || forcedByStaleness) {
                refreshEpgOnly()
            }
            // The check runs again in 15 * 60 * 1000 = 900,000 ms.
            epgAutoRefreshHandler.postDelayed(this, 15 * 60 * 1000L)
        }
    }

    /**
     * The tablet layout is chosen by the subclass type, not by a setting.
     */
    private fun isTabletTouchUi(): Boolean = this is TabletGuideActivity

    private fun scheduleEpgAutoRefresh() {
        // Removing the callback first keeps repeated calls from starting parallel 15-minute loops.
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        epgAutoRefreshHandler.postDelayed(epgAutoRefreshRunnable, 15 * 60 * 1000L)
    }

    private fun refreshEpgOnly() {
        if (!epgEnabled) return
        val xmltvUrl = PlaylistRepository.xmlTvUrl(this)
        // The window resets to the current half hour and scrolls to the start even when the URL is
        // blank and no reload follows.
        guideStartMs = GuideTimeScale.roundedHalfHourStart()
        buildTimeline()
        guideAdapter.updateGuideStart(guideStartMs)
        binding.timelineScroll.scrollTo(0, 0)
        lifecycleScope.launch {
            // Drop cached guide data and reload the visible rows from the XMLTV source.
            if (xmltvUrl.isBlank()) return@launch
            epgCache.clear()
            // In-flight markers are cleared along with the cache so the visible rows request their
            // entries again.
            epgInFlight.clear()
            applyCategory(restoreFocus = true)
        }
    }

    // Age of the last full guide refresh, or null if none was recorded.
    private fun lastGuideRefreshAgeMs(): Long? {
        val lastRefresh = getSharedPreferences("dino_tv_refresh", MODE_PRIVATE).getLong("last_refresh", 0L)
        // A stored 0 means no refresh was ever recorded.
        return if (lastRefresh > 0L) System.currentTimeMillis() - lastRefresh else null
    }

}
