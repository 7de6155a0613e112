package com.alroro.dinotv

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.lifecycleScope
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding
import java.util.Collections
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class MobileGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMobileGuideBinding
    private lateinit var adapter: MobileGuideAdapter
    private var lastSurfAt = 0L
    private lateinit var phoneGestureDetector: GestureDetectorCompat
    private var phoneTouchDownX = 0f
    private var phoneTouchDownY = 0f
    private var allRows: List<MobileChannelUi> = emptyList()
    private var visibleRows: List<MobileChannelUi> = emptyList()
    internal val epgRequested = Collections.synchronizedSet(mutableSetOf<Int>())
    internal val epgPending = Collections.synchronizedMap(mutableMapOf<Int, List<EpgEntry>>())
    /**
     * Allows at most 10 permits to be held at once.
     */
    private val epgSemaphore = Semaphore(10)

    // Merges pending EPG results into the channel rows and pushes them to the adapter.
    private val epgPublishRunnable = Runnable {
        // Cleared before the merge so that results arriving while this runs can schedule another
        // publish.
        epgPublishScheduled = false
        if (epgPending.isNotEmpty()) {
            // Takes a snapshot and then empties the pending map, so later results wait for the
            // next publish.
            val updates = HashMap(epgPending)
            epgPending.clear()
            allRows = allRows.map { row ->
                updates[row.stream.stream_id]?.let { row.copy(row.stream, it) } ?: row
            }
            visibleRows = adapter.updatePrograms(updates)
        }
    }
    private var epgPublishScheduled = false
    private var selectedCategoryId: String = "__all__"
    private var searchText: String = ""
    private var selectedStream: LiveStream? = null
    private var manualFullscreen = false
    private var categories: List<LiveCategory> = emptyList()
    private var mobileMiniGuideRows: List<MobileChannelUi> = emptyList()
    private var mobileMiniGuideAdapter: MiniGuideAdapter? = null
    private var videoZoomIndex = 0

    // Player resize modes: fit, fill, zoom
    private val videoZoomModes = listOf(0, 3, 4)
    /**
     * Indexed by videoZoomIndex together with videoZoomModes, so both lists must stay the same
     * length and order.
     */
    private val videoZoomLabels = listOf("Fit", "Fill", "Zoom")

    private val hideChannelInfoRunnable = Runnable {
        // Skipped if the binding has not been set up yet.
        if (::binding.isInitialized) {
            binding.channelInfoOverlay.animate().alpha(0f).setDuration(220).withEndAction { binding.channelInfoOverlay.visibility = android.view.View.GONE }.start()
        }
    }
    private val overlayHandler = Handler(Looper.getMainLooper())
    private var pipSessionActive = false
    private var activityResumed = false
    private val pipDismissHandler = Handler(Looper.getMainLooper())
    /**
     * Acts only when a PiP session was started and the activity has not come back to the
     * foreground. If the window is no longer in PiP, the player is released and the task removed.
     * Below API N, inPip is always false.
     */
    private val confirmPipDismissed = Runnable {
        if (pipSessionActive && !activityResumed) {
            var inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode
            if (!inPip) {
                pipSessionActive = false
                PlayerSession.release()
                finishAndRemoveTask()
            }
        }
    }
    private val hideOverlayRunnable = Runnable {
        binding.playerOverlayControls.animate().alpha(0f).setDuration(250).withEndAction {
            binding.playerOverlayControls.visibility = android.view.View.GONE
            hideMobilePlayPauseUnlessPaused()
        }.start()
    }

    private val filterHandler = Handler(Looper.getMainLooper())
    private val filterRunnable = Runnable { applyFilter() }
    private var suppressRotationFullscreen = false
    private var deviceModeSwitchInProgress = false
    private var navigatingAwayFromGuide = false
    private var appliedThemeId: String? = null
    private var previousStream: LiveStream? = null
    private val epgAutoRefreshHandler = Handler(Looper.getMainLooper())

    // Checks every 15 minutes whether the EPG is due for a refresh.
    private val epgAutoRefreshRunnable = object : Runnable {
        override fun run() {
            val xmlUrl = PlaylistRepository.xmlTvUrl(this@MobileGuideActivity)
            // A blank XMLTV URL passes a null age to the due check.
            val ageMs = if (xmlUrl.isBlank()) null else XmlTvRepository.cacheAgeMs(this@MobileGuideActivity, xmlUrl)
            if (EpgAutoRefresh.isIntervalDue(this@MobileGuideActivity, ageMs)) {
                refreshEpgOnly()
            }
            // Reposts itself every 900,000 ms (15 minutes), whether or not a refresh was due.
            epgAutoRefreshHandler.postDelayed(this, 900_000L)
        }
    }
    private fun scheduleEpgAutoRefresh() {
        // Removing first keeps repeated calls from stacking several timers.
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        epgAutoRefreshHandler.postDelayed(epgAutoRefreshRunnable, 900_000L)
    }
    private fun refreshEpgOnly() {
        val url = PlaylistRepository.xmlTvUrl(this)
        lifecycleScope.launch {
            // Failures are swallowed and the result is discarded.
            runCatching { PlaylistRepository.getXmlTv(this@MobileGuideActivity, url) }
        }
    }

    private val manageChannelsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Ids starting with "__" are never checked against hidden groups. If the selected group is
        // now hidden, the selection falls back to all channels.
        if (!selectedCategoryId.startsWith("__") && HiddenGroupsStore.isHidden(this, selectedCategoryId)) {
            selectedCategoryId = "__all__"; binding.currentCategory.text = "All Channels"
        }
        refresh()
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.data?.getStringExtra("settings_action")) {
            "refresh" -> refresh()
            "interface_changed" -> {
                // Reroutes only when this activity is not the correct guide.
                if (!DeviceProfile.isCorrectGuideActivity(this)) routeToSelectedGuide()
            }
            else -> {
                // This branch also runs when the result has no data or no action.
                if (DeviceProfile.shouldUseTabletUi(this)) {
                    routeToSelectedGuide()
                } else {
                    applyPhoneOrientationPreference()
                    applyOrientationLayout(resources.configuration.orientation)
                    applyFilter()
                }
            }
        }
    }

}
