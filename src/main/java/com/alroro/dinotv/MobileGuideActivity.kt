/*
 * Runs the phone guide screen: it loads channel groups and streams, filters them into a scrolling
 * list, plays a tapped channel in an embedded player that can switch to fullscreen, and fills in
 * programme listings lazily as rows scroll into view. refresh loads data into allRows, applyFilter
 * derives visibleRows from it and hands them to the adapter, and scrolling calls
 * requestEpgForVisible, whose per-channel fetches collect in epgPending until epgPublishRunnable
 * merges them into both lists in one batch. Fullscreen is decided from manualFullscreen,
 * suppressRotationFullscreen, navigatingAwayFromGuide and the current orientation, and
 * applyOrientationLayout turns that state into view visibility and player size. Picture-in-picture
 * and lifecycle callbacks share pipSessionActive, activityResumed and deviceModeSwitchInProgress
 * to decide whether leaving the screen pauses, keeps or releases the shared player session.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Compact phone guide/player.
 */
class MobileGuideActivity : AppCompatActivity() {
    /**
     * Set only in onCreate after the tablet check, so a tablet hand-off leaves it unset; every
     * method that can run in that state checks isInitialized first.
     */
    private lateinit var binding: ActivityMobileGuideBinding
    /**
     * Receives visibleRows through submit and listing merges through updatePrograms; its row
     * callbacks are playChannel and toggleFavorite.
     */
    private lateinit var adapter: MobileGuideAdapter
    /**
     * The listener and the exact player it was added to are kept together, so onDestroy removes it
     * from the instance captured in onCreate rather than from whatever PlayerSession returns at
     * teardown.
     */
    private var playerListener: Player.Listener? = null
    private var listenedPlayer: Player? = null
    /**
     * Wall-clock time of the last accepted swipe surf; surfPhoneChannel ignores surfs that arrive
     * within 850 ms of it.
     */
    private var lastSurfAt = 0L
    private lateinit var phoneGestureDetector: GestureDetectorCompat
    /**
     * Touch position recorded on ACTION_DOWN; handlePhoneSwipe subtracts it from the ACTION_UP
     * position. The player view and its container share one listener, so they share these two
     * values.
     */
    private var phoneTouchDownX = 0f
    private var phoneTouchDownY = 0f
    /**
     * Every loaded channel row, before any filter. Listing merges update it as well, so rows keep
     * their programmes when applyFilter rebuilds visibleRows from it.
     */
    private var allRows: List<MobileChannelUi> = emptyList()
    /**
     * The filtered and sorted rows the adapter shows; its indexes drive the listing prefetch
     * window, swipe surfing, the mini guide window and the channel numbers in the info overlay.
     */
    private var visibleRows: List<MobileChannelUi> = emptyList()
    /**
     * Stream ids whose listings have been requested. add returns false for an id already present,
     * which keeps a channel from being fetched twice; refresh clears it and a forced request
     * removes single ids.
     */
    internal val epgRequested = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * Fetched listings waiting for the next publish, keyed by stream id; a second result for the
     * same id before the publish replaces the first.
     */
    internal val epgPending = Collections.synchronizedMap(mutableMapOf<Int, List<EpgEntry>>())
    /**
     * Lets at most 10 fetchEpgForRow coroutines run their network call at once; the rest suspend
     * in acquire until a permit is released.
     */
    private val epgSemaphore = Semaphore(10)

    // Merges pending EPG results into the channel rows and pushes them to the adapter.
    private val epgPublishRunnable = Runnable {
        // The flag is cleared first, so any fetch that completes after this point posts a fresh
        // publish instead of being dropped.
        epgPublishScheduled = false
        if (epgPending.isNotEmpty()) {
            // Copies the pending map and empties it, so the merge below works on a fixed snapshot
            // and results arriving later wait for the next publish.
            val updates = HashMap(epgPending)
            epgPending.clear()
            // Rows without an update are kept as they are; matching rows get a copy carrying the
            // new listing list.
            allRows = allRows.map { row ->
                updates[row.stream.stream_id]?.let { row.copy(row.stream, it) } ?: row
            }
            // The adapter merges the same updates, and the list it returns replaces visibleRows so
            // the indexes used elsewhere match what is on screen.
            visibleRows = adapter.updatePrograms(updates)
        }
    }
    /**
     * True from posting epgPublishRunnable until it runs, so many fetch completions inside the 150
     * ms window produce a single publish.
     */
    private var epgPublishScheduled = false
    /**
     * Ids beginning with "__" are the built-in groups that refresh prepends (All, Favorites,
     * Recent); the code skips hidden-group and lock checks for them.
     */
    private var selectedCategoryId: String = "__all__"
    private var searchText: String = ""
    /**
     * The stream most recently passed to playChannel; returnToLastChannel nulls it just before
     * switching so playChannel does not overwrite previousStream.
     */
    private var selectedStream: LiveStream? = null
    /**
     * Fullscreen requested by the toggle or a tap, independent of rotation; while true the phone
     * orientation preference is not re-applied.
     */
    private var manualFullscreen = false
    private var categories: List<LiveCategory> = emptyList()
    /**
     * A window of up to 31 rows around the playing channel; its positions match the mini-guide
     * adapter's items, so a click position indexes straight into it.
     */
    private var mobileMiniGuideRows: List<MobileChannelUi> = emptyList()
    private lateinit var mobileMiniGuideAdapter: MiniGuideAdapter
    /**
     * Index shared by videoZoomModes and videoZoomLabels, restored from and saved to the
     * "mobile_player" preferences.
     */
    private var videoZoomIndex = 0

    // Player resize modes: fit, fill, zoom
    private val videoZoomModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    )
    /**
     * Must stay the same length and order as videoZoomModes, since both are read with one index.
     */
    private val videoZoomLabels = listOf("Fit", "Fill", "Zoom")

    /**
     * Fades the info overlay out over 220 ms and sets it GONE only when the fade completes; a view
     * animation end action does not run after cancel, so showChannelInfoOverlay can cancel a fade
     * in progress without the overlay vanishing afterwards.
     */
    private val hideChannelInfoRunnable = Runnable {
        if (::binding.isInitialized) {
            binding.channelInfoOverlay.animate().alpha(0f).setDuration(220).withEndAction { binding.channelInfoOverlay.visibility = android.view.View.GONE }.start()
        }
    }
    /**
     * Main-thread handler carrying both hide timers; callers remove a runnable before posting it
     * again so only one timer of each kind is pending.
     */
    private val overlayHandler = Handler(Looper.getMainLooper())
    /**
     * True from entering picture-in-picture until onResume, a route away or a confirmed dismissal;
     * it makes onStop schedule the dismissal check and keeps onDestroy from releasing the player.
     */
    private var pipSessionActive = false
    /**
     * Set true in onStart and onResume and false in onPause and on entering picture-in-picture;
     * the dismissal check uses it to tell a returning activity from one still in the background.
     */
    private var activityResumed = false
    private val pipDismissHandler = Handler(Looper.getMainLooper())
    /**
     * Runs 1.5 s after picture-in-picture ends or the activity stops during a picture-in-picture
     * session. Expanding the window back starts the activity, whose onStart removes this callback;
     * if it still runs with the activity neither resumed nor in picture-in-picture, the window was
     * closed, so the player is released and the task removed.
     */
    private val confirmPipDismissed = Runnable {
        if (pipSessionActive && !activityResumed) {
            // Picture-in-picture exists only from API 24, so older versions count as not in it.
            var inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode
            if (!inPip) {
                pipSessionActive = false
                PlayerSession.release()
                finishAndRemoveTask()
            }
        }
    }
    /**
     * Fades the overlay controls out over 250 ms; once hidden, the play/pause button is also
     * hidden unless playback is paused.
     */
    private val hideOverlayRunnable = Runnable {
        binding.playerOverlayControls.animate().alpha(0f).setDuration(250).withEndAction {
            binding.playerOverlayControls.visibility = android.view.View.GONE
            hideMobilePlayPauseUnlessPaused()
        }.start()
    }

    /**
     * Debounces search typing: each keystroke removes the pending filterRunnable and posts it
     * again, so applyFilter runs once typing pauses.
     */
    private val filterHandler = Handler(Looper.getMainLooper())
    private val filterRunnable = Runnable { applyFilter() }
    /**
     * When true, landscape on a phone does not turn on automatic fullscreen. It is set when
     * fullscreen is left while still in landscape, so the landscape rule does not bring fullscreen
     * straight back, and cleared when the device reaches portrait.
     */
    private var suppressRotationFullscreen = false
    /**
     * Set once a hand-off to the other guide activity starts; it blocks a second routing attempt
     * and stops onStop from pausing and onDestroy from releasing the shared player.
     */
    private var deviceModeSwitchInProgress = false
    /**
     * Set before another screen is opened; while true, fullscreen checks return false so the guide
     * layout is shown, until onResume clears it.
     */
    private var navigatingAwayFromGuide = false
    /**
     * Theme id in effect when this instance was created; onResume recreates the activity when the
     * current theme differs.
     */
    private var appliedThemeId: String? = null
    /**
     * Target of the last-channel button; playChannel stores the outgoing stream here only when the
     * channel actually changes.
     */
    private var previousStream: LiveStream? = null
    private val epgAutoRefreshHandler = Handler(Looper.getMainLooper())

    // Checks every 15 minutes whether the EPG is due for a refresh.
    private val epgAutoRefreshRunnable = object : Runnable {
        // The runnable posts itself again at the end whatever the outcome, so the check repeats
        // until onStop removes it; onResume starts it again through scheduleEpgAutoRefresh.
        override fun run() {
            val xmlUrl = PlaylistRepository.xmlTvUrl(this@MobileGuideActivity)
            // With no XMLTV URL configured the cache age is passed as null and isIntervalDue
            // decides what that means.
            val ageMs = if (xmlUrl.isBlank()) null else XmlTvRepository.cacheAgeMs(this@MobileGuideActivity, xmlUrl)
            if (EpgAutoRefresh.isIntervalDue(this@MobileGuideActivity, ageMs)) {
                refreshEpgOnly()
            }
            epgAutoRefreshHandler.postDelayed(this, EpgAutoRefresh.CHECK_INTERVAL_MS)
        }
    }
    /**
     * Removing before posting keeps repeated onResume calls from stacking several refresh loops on
     * the handler.
     */
    private fun scheduleEpgAutoRefresh() {
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        epgAutoRefreshHandler.postDelayed(epgAutoRefreshRunnable, EpgAutoRefresh.CHECK_INTERVAL_MS)
    }
    /**
     * The call inside the coroutine resolves to the two-argument function taking a context and
     * URL, not to this parameterless method.
     */
    private fun refreshEpgOnly() {
        val url = PlaylistRepository.xmlTvUrl(this)
        lifecycleScope.launch {
            // Failures are swallowed; the visible rows then fetch their listings again (RefreshEpgOnly.kt).
            refreshEpgOnly(this@MobileGuideActivity, url)
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires. On return, a selected real group that is now hidden falls back to All
     * Channels, then the guide reloads.
     */
    private val manageChannelsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!selectedCategoryId.startsWith("__") && HiddenGroupsStore.isHidden(this, selectedCategoryId)) {
            selectedCategoryId = "__all__"; binding.currentCategory.text = "All Channels"
        }
        refresh()
    }

    /**
     * The "settings_action" extra in the result picks what to redo: a full playlist reload, a
     * guide switch, or re-applying phone preferences.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.data?.getStringExtra("settings_action")) {
            "refresh" -> {
                // Drop the cached M3U so the playlist is downloaded again.
                PlaylistRepository.clear()
                refresh()
            }
            "interface_changed" -> {
                // Only leaves when the interface setting now points at a different guide activity.
                if (!DeviceProfile.isCorrectGuideActivity(this)) routeToSelectedGuide()
            }
            else -> {
                // Any other result, including a cancelled one with no data, re-checks the device
                // mode and otherwise re-applies orientation, layout and filtering, which also
                // re-reads the progress-bar preference.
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

    /**
     * Setup order matters: theme, device check, inflation, list and player wiring, preferences,
     * layout, then the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before inflation so inflated views pick up the theme's attributes.
        ThemeManager.apply(this)
        appliedThemeId = ThemeManager.current(this)
        // On tablet UI the correct guide is launched and onCreate stops before inflating; the flag
        // keeps onStop and onDestroy from pausing or releasing the player during the hand-off.
        if (DeviceProfile.shouldUseTabletUi(this)) {
            deviceModeSwitchInProgress = true
            DeviceProfile.launchCorrectGuide(this)
            return
        }
        binding = ActivityMobileGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ApiClient.initialize(applicationContext)

        // Starts empty; refresh fills it through applyFilter.
        adapter = MobileGuideAdapter(emptyList(), ::playChannel, ::toggleFavorite)
        binding.channelList.layoutManager = LinearLayoutManager(this)
        binding.channelList.adapter = adapter
        // With no item animator, rows rebound by listing merges redraw in place without change
        // animations.
        binding.channelList.itemAnimator = null
        // Every scroll step asks for listings; already-requested ids and rows that have programmes
        // are skipped inside requestEpgForVisible, so repeated calls cost little.
        binding.channelList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = requestEpgForVisible()
        })

        // A mini-guide click maps its position into mobileMiniGuideRows, then plays and closes
        // behind the Pro check; the second callback does nothing.
        mobileMiniGuideAdapter = MiniGuideAdapter({ position ->
            mobileMiniGuideRows.getOrNull(position)?.stream?.let { stream ->
                BillingManager.requireProOrPrompt(
                    this,
                    "Channel surfing"
                ) {
                    playChannel(stream)
                    closeMobileMiniGuide()
                }
            }
        }, {})
        binding.mobileMiniGuideList.layoutManager = LinearLayoutManager(this)
        binding.mobileMiniGuideList.adapter = mobileMiniGuideAdapter
        binding.mobileMiniGuideList.itemAnimator = null
        binding.closeMobileMiniGuide.setOnClickListener { closeMobileMiniGuide() }

        binding.miniGuideButton.setOnClickListener { openMobileMiniGuide() }
        binding.lastChannelButton.setOnClickListener { returnToLastChannel() }
        phoneGestureDetector = GestureDetectorCompat(this, PhonePlayerGestureListener())
        // Records the down point, tests for a swipe on the up event, then passes every event to
        // the gesture detector for tap handling; returning true consumes the whole gesture.
        val phoneTouch = View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    phoneTouchDownX = event.x
                    phoneTouchDownY = event.y
                }

                MotionEvent.ACTION_UP -> handlePhoneSwipe(event.x, event.y)
            }
            phoneGestureDetector.onTouchEvent(event)
            true
        }
        binding.mobilePlayer.setOnTouchListener(phoneTouch)
        binding.playerContainer.setOnTouchListener(phoneTouch)
        // The same session player is attached to the view and captured as listenedPlayer for
        // listener removal in onDestroy.
        binding.mobilePlayer.player = PlayerSession.get(this)
        binding.mobilePlayer.setKeepScreenOn(true)
        listenedPlayer = PlayerSession.get(this)
        // Playing hides the status message and keeps the screen on, buffering toggles the spinner,
        // and an error replaces the message with a failure text.
        playerListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    binding.playerMessage.isVisible = false
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                updateMobilePlayPauseIcon()
                // Once playing, the play/pause button stays hidden unless the overlay controls are
                // showing.
                if (isPlaying && !binding.playerOverlayControls.isVisible) {
                    binding.mobilePlayPause.isVisible = false
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                binding.playerLoading.isVisible = state == Player.STATE_BUFFERING
            }
            override fun onPlayerError(error: PlaybackException) {
                binding.playerLoading.isVisible = false
                binding.playerMessage.text = "This channel could not be played."
                binding.playerMessage.isVisible = true
            }
        }.also { listenedPlayer?.addListener(it) }

        binding.groupsButton.setOnClickListener { showCategoryPicker() }
        binding.libraryButton.setOnClickListener { openLibrary() }
        binding.multiviewButton.setOnClickListener { openMultiviewScreen() }
        binding.moreButton.setOnClickListener { showMoreMenu() }
        binding.searchDockButton.setOnClickListener { showChannelSearchDialog() }
        applyNavBarPreferences()

        // A saved index outside the list is clamped, so a stored 5 becomes 2 (Zoom) and a negative
        // value becomes 0 (Fit).
        videoZoomIndex = getSharedPreferences("mobile_player", MODE_PRIVATE)
            .getInt("video_zoom_index", 0)
            .coerceIn(0, videoZoomModes.lastIndex)
        // No toast on launch; the message is only for user changes.
        applyVideoZoomMode(showMessage = false)
        binding.zoomOutButton.setOnClickListener { changeVideoZoom(-1) }
        binding.zoomInButton.setOnClickListener { changeVideoZoom(1) }
        // Tapping the label steps forward like the zoom-in button.
        binding.zoomModeLabel.setOnClickListener { changeVideoZoom(1) }

        binding.fullscreenToggle.setOnClickListener {
            if (isFullscreenPlayerActive()) exitManualFullscreen() else enterManualFullscreen()
        }
        binding.mobilePlayPause.setOnClickListener { toggleMobilePlayPause() }
        // Shows the controls once so the auto-hide timer starts.
        showPlayerOverlayControls()
        updateLastChannelButton()

        // The text is stored at once but filtering waits 180 ms; typing "news" quickly cancels
        // three pending runs and filters once, 180 ms after the last letter.
        binding.searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchText = s?.toString().orEmpty()
                filterHandler.removeCallbacks(filterRunnable)
                filterHandler.postDelayed(filterRunnable, 180)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Orientation and layout are applied before the first load so the list and player are
        // sized before rows arrive.
        applyPhoneOrientationPreference()
        applyOrientationLayout(resources.configuration.orientation)
        enterImmersiveFullscreen()
        updateAutomaticPictureInPicture()
        refresh()
    }

    /**
     * With the instance reused, the new intent replaces the old one for later getIntent calls and
     * the guide reloads.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        refresh()
    }

    /** Player taps: enter fullscreen, or show the overlay controls and channel info when already fullscreen. */
    private inner class PhonePlayerGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        /**
         * Outside fullscreen a tap enters fullscreen only after some stream has been played; in
         * fullscreen it shows the controls and the current channel's info card.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (!isFullscreenPlayerActive()) {
                if (selectedStream != null) enterManualFullscreen()
                return true
            }
            showPlayerOverlayControls()
            selectedStream?.let { showChannelInfoOverlay(it) }
            return true
        }
    }

    /**
     * Reloads groups and streams, rebuilds allRows and re-filters; the spinner shows until the
     * coroutine ends.
     */
    private fun refresh() {
        binding.guideLoading.visibility = View.VISIBLE
        binding.channelCount.text = "Loading…"
        // Reset EPG request tracking before reloading.
        epgRequested.clear()
        epgPending.clear()
        lifecycleScope.launch {
            try {
                val username = Session.username(this@MobileGuideActivity)
                val password = Session.password(this@MobileGuideActivity)
                // Both loads start before either is awaited, so they run concurrently.
                val categoriesDeferred = async { loadCategories(this@MobileGuideActivity) }
                val streamsDeferred = async { loadStreams(this@MobileGuideActivity) }
                applyNavBarPreferences()
                val loadedCategories = categoriesDeferred.await()
                HiddenGroupsStore.reconcile(this@MobileGuideActivity, loadedCategories)
                categories = listOf(
                    LiveCategory("__all__", "All Channels"),
                    LiveCategory("__favorites__", "Favorites"),
                    LiveCategory("__recent__", "Recent")
                ) + loadedCategories
                // A group selected before the reload that no longer exists, for instance after
                // switching provider, falls back to All Channels.
                val categoryIds = categories.map { it.category_id }.toSet()
                if (selectedCategoryId !in categoryIds) {
                    selectedCategoryId = "__all__"
                    binding.currentCategory.text = "All Channels"
                }
                val loadedStreamsResult = streamsDeferred.await()
                // A failed load becomes an empty list; the error toast shows only when that leaves
                // no channels, and a successful empty result shows only "0 channels".
                val loadedStreams = loadedStreamsResult.getOrElse { emptyList() }
                HiddenChannelsStore.reconcile(this@MobileGuideActivity, loadedStreams)
                if (loadedStreams.isEmpty()) {
                    loadedStreamsResult.exceptionOrNull()?.let { error ->
                        Toast.makeText(
                            this@MobileGuideActivity,
                            ProviderConnectionError.from(Session.type(this@MobileGuideActivity), error).friendlyMessage,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                val xmlTvUrl = PlaylistRepository.xmlTvUrl(this@MobileGuideActivity)
                // The cache age is null when no XMLTV URL is set, and isStaleForLaunch decides
                // whether that needs a refresh.
                val cacheAgeMs = xmlTvUrl.takeIf { it.isNotBlank() }?.let { XmlTvRepository.cacheAgeMs(this@MobileGuideActivity, it) }
                if (EpgAutoRefresh.isStaleForLaunch(cacheAgeMs)) {
                    // A failed XMLTV refresh is ignored so the channel list still loads.
                    runCatching {
                        XmlTvRepository.refreshAndLoad(this@MobileGuideActivity, xmlTvUrl, true)
                    }
                }
                // New rows start without listings; with epgRequested cleared above, applyFilter's
                // prefetch fetches them again.
                allRows = loadedStreams.map { MobileChannelUi(it) }
                applyFilter()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@MobileGuideActivity, "Unable to load channels: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, failure and cancellation alike.
                binding.guideLoading.visibility = View.GONE
            }
        }
    }

    /**
     * Requests EPG only for rows near the viewport.
     */
    internal fun requestEpgForVisible(force: Boolean = false) {
        // Returns without work if the list has another layout manager.
        val lm = binding.channelList.layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        // The first position is -1 before layout or with an empty list, so nothing is requested.
        if (first < 0) return
        val last = lm.findLastVisibleItemPosition()
        // When no last position is reported, the first visible row anchors the forward buffer.
        val anchor = if (last >= 0) last else first
        // Buffer of 4 rows before and 12 rows after the visible range.
        val start = (first - 4).coerceAtLeast(0)
        // Example: rows 10 to 17 visible in 100 rows gives indexes 6 to 29. With no rows,
        // lastIndex is -1 and the range is empty.
        val end = (anchor + 12).coerceAtMost(visibleRows.lastIndex)
        for (i in start..end) {
            val row = visibleRows.getOrNull(i) ?: continue
            // Without force, rows that already have listings are skipped.
            if (!force && row.programs.isNotEmpty()) continue
            // Forcing removes the id first so the add below succeeds again and the row is
            // refetched.
            if (force) epgRequested.remove(row.stream.stream_id)
            // add returns true only for an id not already tracked, so each id gets one fetch per
            // refresh unless forced.
            if (epgRequested.add(row.stream.stream_id)) {
                fetchEpgForRow(row.stream)
            }
        }
    }

    /**
     * Fetches one channel's short listing in its own coroutine, limited by the semaphore, and
     * queues a non-empty result for the batched publish.
     */
    private fun fetchEpgForRow(stream: com.alroro.dinotv.LiveStream) {
        lifecycleScope.launch {
            // The permit is released in finally, so a failed or cancelled fetch still frees its
            // slot for waiting coroutines.
            epgSemaphore.acquire()
            val entries = try {
                // Any request or parse failure gives an empty list, and listings that fail
                // conversion are dropped individually.
                runCatching {
                    val response = PlaylistRepository.epg(this@MobileGuideActivity, stream.stream_id, 12)
                    response.epg_listings.mapNotNull { it.toEpgEntry() }
                }.getOrDefault(emptyList<EpgEntry>())
            } finally {
                epgSemaphore.release()
            }
            // An empty result is not queued; the id stays in epgRequested, so the row is not
            // fetched again until a refresh or a forced request.
            if (entries.isNotEmpty()) {
                epgPending[stream.stream_id] = entries
                scheduleEpgPublish()
            }
        }
    }

    /**
     * Posting on the list's view runs the publish on the main thread, 150 ms after the first
     * result of a batch.
     */
    private fun scheduleEpgPublish() {
        if (epgPublishScheduled) return
        epgPublishScheduled = true
        binding.channelList.postDelayed(epgPublishRunnable, 150L)
    }

    /**
     * Keeps a listing only when both times parse, the end is after the start and the cleaned title
     * is not blank; times are stored in the formatted EPG form.
     */
    private fun ShortEpgListing.toEpgEntry(): EpgEntry? {
        val start = parseTime(start, start_timestamp) ?: return null
        val end = parseTime(end, stop_timestamp) ?: return null
        if (end <= start) return null
        val text = EpgUtils.cleanText(title)
        if (text.isBlank()) return null
        return EpgEntry(
            text,
            EpgUtils.cleanText(description),
            start.formatTimestamp(),
            end.formatTimestamp(),
            channel_id
        )
    }

    // Numeric timestamps below 10^10 are treated as seconds and converted to milliseconds.
    private fun parseTime(formatted: String, timestamp: String): Long? {
        // Example: "1700000000" becomes 1,700,000,000,000 ms, while a 13-digit value is used as
        // is; a non-numeric timestamp falls back to parsing the formatted date, and a failed parse
        // gives null.
        val seconds = timestamp.toLongOrNull()
        if (seconds != null) {
            return if (seconds < 10000000000L) seconds * 1000L else seconds
        }
        return EpgUtils.parseDate(formatted)?.time
    }

    private fun Long.formatTimestamp(): String = EpgUtils.formatEpgTimestamp(this)

    /**
     * Channel and group data go to ManageChannelsActivity through its static fields before launch;
     * the built-in "__" groups are left out.
     */
    private fun openManageChannels() {
        if (allRows.isEmpty()) {
            Toast.makeText(this, "Channels are still loading — try again in a moment", Toast.LENGTH_SHORT).show()
            return
        }
        ManageChannelsActivity.channelsInput = allRows.map { it.stream }
        ManageChannelsActivity.groupsInput = categories.filterNot { it.category_id.startsWith("__") }
        manageChannelsLauncher.launch(Intent(this, ManageChannelsActivity::class.java))
    }

    /**
     * Rebuilds visibleRows from allRows using the selected group, the search text and the hidden
     * stores, then updates the adapter, the count and the listing prefetch.
     */
    private fun applyFilter() {
        val favoriteIds = FavoritesStore.ids(this)
        // Favourite ids are also kept as the ordered list, which feeds FavoriteOrderStore below.
        val favorites = favoriteIds.toSet()
        val recents = RecentStore.ids(this)
        val query = searchText.trim()
        val showProgress = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getBoolean("show_program_progress", true)
        val hiddenChannels = HiddenChannelsStore.ids(this)
        val hiddenGroups = HiddenGroupsStore.ids(this)
        val filtered = allRows.filter { row ->
            val stream = row.stream
            val categoryMatch = when (selectedCategoryId) {
                "__all__" -> true
                "__favorites__" -> stream.stream_id in favorites
                "__recent__" -> stream.stream_id in recents
                else -> stream.category_id == selectedCategoryId
            }
            // The search is a case-insensitive substring match on the name, and hidden channels
            // and hidden groups are removed even inside Favorites and Recent.
            categoryMatch &&
                (query.isBlank() || stream.name.contains(query, true)) &&
                stream.stream_id !in hiddenChannels &&
                stream.category_id !in hiddenGroups
        }
        // Recent sorts by each id's index in the recents list, and Favorites by the normalized
        // favourite order; an id absent from that list has index -1 and sorts ahead. Other groups
        // keep load order.
        visibleRows = when (selectedCategoryId) {
            "__recent__" -> filtered.sortedBy { recents.indexOf(it.stream.stream_id) }
            "__favorites__" -> {
                val order = FavoriteOrderStore.normalize(this, favoriteIds)
                filtered.sortedBy { order.indexOf(it.stream.stream_id) }
            }
            else -> filtered
        }
        adapter.submit(visibleRows, favorites, showProgress)
        // The mini guide is rebuilt only while its panel is open, so its window follows the new
        // filter.
        if (::mobileMiniGuideAdapter.isInitialized && binding.mobileMiniGuidePanel.visibility == View.VISIBLE) {
            submitMobileMiniGuide()
        }
        binding.channelCount.text = "${visibleRows.size} channels"
        // Posted so the visible positions are read after the list lays out the new rows.
        binding.channelList.post { requestEpgForVisible() }
    }

    /**
     * Built-in groups are always offered; real groups hidden by the user are left out, locked ones
     * get a padlock prefix, and blocked ones require the PIN before selection.
     */
    private fun showCategoryPicker() {
        val visibleCategories = categories.filter {
            it.category_id.startsWith("__") || !HiddenGroupsStore.isHidden(this, it.category_id)
        }
        val labels = visibleCategories.map { c ->
            if (!c.category_id.startsWith("__") && ParentalControls.isGroupLocked(this, c.category_id)) {
                "🔒 ${c.category_name}"
            } else {
                c.category_name
            }
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Channel Groups")
            .setItems(labels) { _, i ->
                val selected = visibleCategories[i]
                // Gate blocked groups behind a PIN before selecting.
                if (ParentalControls.isGroupBlocked(this, selected.category_id)) {
                    PinDialogs.promptForPin(this, "Unlock \"${selected.category_name}\"") {
                        // The session unlock follows a correct PIN, then the group is selected.
                        ParentalControls.unlockSession()
                        selectCategory(selected)
                    }
                } else {
                    selectCategory(selected)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Both branches end in filtering: clearing a non-empty box fires the text watcher, which
     * resets searchText and schedules applyFilter.
     */
    private fun selectCategory(selected: LiveCategory) {
        selectedCategoryId = selected.category_id
        binding.currentCategory.text = selected.category_name
        // Clear a non-empty search box; when it is already empty, re-filter directly.
        if (!binding.searchBox.text.isNullOrEmpty()) {
            binding.searchBox.setText("")
        } else {
            searchText = ""
            applyFilter()
        }
    }

    /**
     * Gated behind Pro; the toast reflects the state toggle returns, the favourite order is
     * normalized against the new id list, and the list is re-filtered so Favorites updates at
     * once.
     */
    fun toggleFavorite(stream: LiveStream) {
        BillingManager.requireProOrPrompt(this, "Favorites") {
            val on = FavoritesStore.toggle(this, stream.stream_id)
            FavoriteOrderStore.normalize(this, FavoritesStore.ids(this))
            Toast.makeText(this, if (on) "${stream.name} added to Favorites" else "${stream.name} removed from Favorites", Toast.LENGTH_SHORT).show()
            applyFilter()
        }
    }

    /**
     * Plays a stream in the shared session player, handling parental blocks, last-channel
     * tracking, recents and missing URLs.
     */
    fun playChannel(stream: LiveStream) {
        if (ParentalControls.isChannelBlocked(this, stream)) {
            // After a correct PIN the session is unlocked and playChannel is called again, so the
            // block check runs once more.
            PinDialogs.promptForPin(this, "Unlock \"${stream.name}\"") {
                ParentalControls.unlockSession()
                playChannel(stream)
            }
            return
        }

        // Cancels a pending overlay hide and hides play/pause while the new channel starts.
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        binding.mobilePlayPause.visibility = View.GONE
        // The outgoing stream becomes previousStream only when switching to a different channel,
        // so replaying the same channel keeps the older one.
        selectedStream
            ?.takeIf { it.stream_id != stream.stream_id }
            ?.let { previousStream = it }
        selectedStream = stream

        // Recorded in recents before the URL check, so a channel with no URL still appears under
        // Recent.
        RecentStore.add(this, stream.stream_id)

        val url = streamUrlOrNull(stream.stream_id)
        // With no URL the player is left untouched and only a message and toast are shown.
        if (url == null) {
            Log.w(
                "DinoPlayback",
                "Mobile playback skipped: missing stream URL; id=${stream.stream_id}, name=${stream.name}"
            )
            binding.playerLoading.visibility = View.GONE
            binding.playerMessage.text = "Channel unavailable"
            binding.playerMessage.visibility = View.VISIBLE
            Toast.makeText(this, "Channel unavailable", Toast.LENGTH_SHORT).show()
            return
        }

        // The channel name shows as the status message until the listener hides it when playback
        // starts.
        binding.playerMessage.text = stream.name
        binding.playerMessage.visibility = View.VISIBLE
        binding.playerLoading.visibility = View.VISIBLE

        // The tuned player is attached to the view in case PlayerSession hands back a different
        // instance.
        val player = PlayerSession.tune(this, stream.stream_id, url)
        binding.mobilePlayer.player = player

        // Info card, last-channel button and auto picture-in-picture are refreshed for the new
        // channel.
        showChannelInfoOverlay(stream)
        updateLastChannelButton()
        updateAutomaticPictureInPicture()
    }

    private fun phoneSwipeSensitivity(): Int {
        // 0=Off, 1=Low, 2=Medium, 3=High.
        return getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getInt("swipe_channel_sensitivity", 2)
            .coerceIn(0, 3)
    }

    /**
     * Off (0) never reaches this, because handlePhoneSwipe returns first. Example: Medium on a
     * 2.75 density screen needs 90 × 2.75 = 247.5 px.
     */
    private fun phoneSwipeMinDistancePx(): Float {
        val dp = when (phoneSwipeSensitivity()) {
            1 -> 130f
            3 -> 55f
            else -> 90f
        }
        return dp * resources.displayMetrics.density
    }

    /**
     * Only fullscreen swipes count; the larger axis decides the gesture and the distance must
     * reach the sensitivity minimum.
     */
    private fun handlePhoneSwipe(upX: Float, upY: Float) {
        if (!isFullscreenPlayerActive()) return
        if (phoneSwipeSensitivity() == 0) return

        // Example: dx -300 px and dy 40 px with a 247.5 px minimum is horizontal and leftward, so
        // the mini guide opens.
        val dx = upX - phoneTouchDownX
        val dy = upY - phoneTouchDownY
        val min = phoneSwipeMinDistancePx()

        if (abs(dy) > abs(dx)) {
            if (abs(dy) < min) return
            // Swipe up = next channel, swipe down = previous channel.
            surfPhoneChannel(if (dy < 0f) 1 else -1)
        } else {
            if (abs(dx) < min) return
            // Swipe left opens the mini-guide; swipe right closes it.
            if (dx < 0f) openMobileMiniGuide() else closeMobileMiniGuide()
        }
    }

    /**
     * Moves through visibleRows with wrap-around, throttled to one surf per 850 ms and gated
     * behind Pro.
     */
    private fun surfPhoneChannel(direction: Int) {
        if (visibleRows.isEmpty()) return
        val now = System.currentTimeMillis()
        if (now - lastSurfAt < 850L) return
        // The time is stored before the Pro check, so a prompted attempt also starts the 850 ms
        // lockout.
        lastSurfAt = now
        BillingManager.requireProOrPrompt(this, "Channel surfing") {

        val currentId = selectedStream?.stream_id ?: PlayerSession.currentStreamId
        // An unknown current channel counts as index 0.
        val currentIndex = visibleRows.indexOfFirst { it.stream.stream_id == currentId }.takeIf { it >= 0 } ?: 0
        // Adding the list size keeps the index positive: with 50 rows, index 0 and direction -1
        // give 49 % 50 = 49.
        val nextIndex = (currentIndex + direction + visibleRows.size) % visibleRows.size
        performChannelHaptic()
        playChannel(visibleRows[nextIndex].stream)
        submitMobileMiniGuide()
        showPlayerOverlayControls()
}
    }

    /**
     * Swaps the current and previous channels; nulling selectedStream first stops playChannel from
     * writing over previousStream, so each press toggles between the same two channels.
     */
    private fun returnToLastChannel() {
        val target = previousStream ?: run {
            Toast.makeText(this, "No previous channel yet.", Toast.LENGTH_SHORT).show()
            return
        }
        previousStream = selectedStream
        selectedStream = null
        performChannelHaptic()
        playChannel(target)
    }

    /**
     * The button is dimmed to 0.45 and disabled until a previous channel exists.
     */
    private fun updateLastChannelButton() {
        binding.lastChannelButton.alpha = if (previousStream == null) 0.45f else 1f
        binding.lastChannelButton.isEnabled = previousStream != null
    }

    /**
     * A 35 ms vibration on channel change when the haptics preference (default on) allows it; a
     * missing vibrator or any error skips it silently.
     */
    private fun performChannelHaptic() {
        val enabled = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getBoolean("channel_change_haptics", true)
        if (!enabled) return
        runCatching {
            // runCatching is inline, so these returns leave performChannelHaptic itself.
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? android.os.Vibrator ?: return
            if (!vibrator.hasVibrator()) return
            // API 26+ uses VibrationEffect; older versions use the plain duration call.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(35L, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(35L)
            }
        }
    }

    /**
     * Shows a channel card with number, name, current and next programme and progress, then fades
     * it out after 3.2 s.
     */
    private fun showChannelInfoOverlay(stream: LiveStream) {
        if (!::binding.isInitialized) return
        // Never draw the channel-info overlay while in PiP mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            binding.channelInfoOverlay.visibility = View.GONE
            return
        }
        // Only show while the fullscreen player is active.
        if (!isFullscreenPlayerActive()) {
            binding.channelInfoOverlay.visibility = View.GONE
            return
        }
        // Listings come from allRows, so the card has programmes even when the filter would hide
        // the row.
        val row = allRows.firstOrNull { it.stream.stream_id == stream.stream_id }
        // Falls back to a placeholder if the guide lookup fails.
        val epg = runCatching { cachedMiniGuideEpg(row?.programs ?: emptyList()) }
            .getOrElse { MiniGuideEpgUi("No guide information", "", "", 0) }
        // The number is the 1-based position in visibleRows, so position 4 shows "5  Name"; a
        // stream outside the filter shows only its name.
        val number = visibleRows.indexOfFirst { it.stream.stream_id == stream.stream_id }.takeIf { it >= 0 }?.plus(1)
        binding.channelInfoName.text = listOfNotNull(number?.let { "$it  " }, stream.name).joinToString("")
        binding.channelInfoProgram.text = epg.currentTitle
        binding.channelInfoProgress.progress = epg.progress.coerceIn(0, 100)
        binding.channelInfoNext.text = if (epg.nextTitle.isBlank()) "" else "Next: ${epg.nextTitle}"
        binding.channelInfoLogo.load(stream.stream_icon) { crossfade(true) }
        // Cancelling the pending hide and any running fade before showing keeps an earlier timer
        // or fade from hiding the new card early.
        overlayHandler.removeCallbacks(hideChannelInfoRunnable)
        binding.channelInfoOverlay.animate().cancel()
        binding.channelInfoOverlay.alpha = 1f
        binding.channelInfoOverlay.visibility = View.VISIBLE
        overlayHandler.postDelayed(hideChannelInfoRunnable, 3200)
    }

    // ---- Mobile mini-guide (swipe-left) ----

    private fun submitMobileMiniGuide() {
        // Builds the mini-guide window around the playing channel and sends cached listings for
        // each row; it does nothing before the adapter exists or with no rows.
        if (!::mobileMiniGuideAdapter.isInitialized || visibleRows.isEmpty()) return

        val currentId = selectedStream?.stream_id ?: PlayerSession.currentStreamId
        val currentIndex = visibleRows.indexOfFirst { it.stream.stream_id == currentId }.takeIf { it >= 0 } ?: 0
        // Example: index 40 of 100 gives rows 25 to 55 (31 rows), a highlighted local index of 15
        // and numbers 26 to 56; index 3 gives rows 0 to 18.
        val rangeStart = (currentIndex - 15).coerceAtLeast(0)
        val rangeEnd = (currentIndex + 16).coerceAtMost(visibleRows.size)
        // toList copies the sub-list view, so later changes to visibleRows do not alter the
        // window.
        mobileMiniGuideRows = visibleRows.subList(rangeStart, rangeEnd).toList()

        val localIndex = currentIndex - rangeStart
        mobileMiniGuideAdapter.submit(
            mobileMiniGuideRows.mapIndexed { index, row ->
                MiniGuideItem(
                    streamId = row.stream.stream_id,
                    name = row.stream.name,
                    icon = row.stream.stream_icon,
                    number = rangeStart + index + 1
                )
            },
            localIndex
        )

        // Each row's card uses only listings already loaded; no fetch is made here.
        mobileMiniGuideRows.forEach { row ->
            // Falls back to a placeholder if the guide lookup fails.
            val epg = runCatching { cachedMiniGuideEpg(row.programs) }
                .getOrElse { MiniGuideEpgUi("No guide information", "", "", 0) }
            mobileMiniGuideAdapter.updateEpg(row.stream.stream_id, epg)
        }
    }

    // This section covers building the
    // mini guide's current and next programme data, opening the mini guide panel and scrolling
    // it to the playing channel, and closing the panel again.
    private fun cachedMiniGuideEpg(programs: List<EpgEntry>): MiniGuideEpgUi {
        if (programs.isEmpty()) {
            return MiniGuideEpgUi("No guide information", "", "", 0)
        }

        val now = System.currentTimeMillis()

        // The programme airing now, or the first one when none matches
        val current = programs.firstOrNull { entry ->
            val start = EpgUtils.parseDate(entry.start)?.time ?: Long.MAX_VALUE
            val end = EpgUtils.parseDate(entry.end)?.time ?: Long.MIN_VALUE
            now >= start && now < end
        } ?: programs.firstOrNull()

        // The first programme starting later, or the second one when none matches
        val next = programs.firstOrNull { entry ->
            (EpgUtils.parseDate(entry.start)?.time ?: Long.MIN_VALUE) > now
        } ?: programs.getOrNull(1)

        val currentTitle = current?.title
            ?.let { EpgUtils.cleanText(it) }
            ?.takeIf { it.isNotBlank() }
            ?: "No guide information"

        val currentTime = current?.let { entry ->
            val start = runCatching { EpgUtils.formatTime(this@MobileGuideActivity, entry.start) }.getOrDefault("")
            val end = runCatching { EpgUtils.formatTime(this@MobileGuideActivity, entry.end) }.getOrDefault("")
            if (start.isNotBlank() && end.isNotBlank()) "$start \u2013 $end" else ""
        }.orEmpty()

        val nextTitle = next?.title?.let { EpgUtils.cleanText(it) }.orEmpty()

        // A failed progress calculation gives 0, and any value is clamped to 0..100.
        val progress = current?.let { entry ->
            runCatching { EpgUtils.progress(entry) }.getOrDefault(0).coerceIn(0, 100)
        } ?: 0

        return MiniGuideEpgUi(currentTitle, currentTime, nextTitle, progress)
    }

    /**
     * Opens only in fullscreen with rows to show; the toast appears only for the non-fullscreen
     * case.
     */
    private fun openMobileMiniGuide() {
        if (!isFullscreenPlayerActive() || visibleRows.isEmpty()) {
            if (!isFullscreenPlayerActive()) {
                Toast.makeText(this, "Open full screen to use the mini guide.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Failures anywhere inside hide the panel, restore the controls and show a toast.
        runCatching {
            submitMobileMiniGuide()
            // This return leaves openMobileMiniGuide, because runCatching is inline.
            if (mobileMiniGuideRows.isEmpty()) return

            // Pending hide timers are cancelled and the controls and info card hidden so they do
            // not cover the panel.
            overlayHandler.removeCallbacks(hideOverlayRunnable)
            overlayHandler.removeCallbacks(hideChannelInfoRunnable)
            binding.channelInfoOverlay.visibility = View.GONE
            binding.playerOverlayControls.visibility = View.GONE

            binding.mobileMiniGuidePanel.animate().cancel()
            binding.mobileMiniGuidePanel.visibility = View.VISIBLE
            // Posted so the panel has a measured width after turning visible; it starts one width
            // to the right, at least 1 px, then slides in over 180 ms.
            binding.mobileMiniGuidePanel.post {
                binding.mobileMiniGuidePanel.translationX = binding.mobileMiniGuidePanel.width.toFloat().coerceAtLeast(1f)
                binding.mobileMiniGuidePanel.alpha = 1f
                binding.mobileMiniGuidePanel.animate()
                    .translationX(0f)
                    .setDuration(180)
                    .start()
            }

            val playingStreamId = selectedStream?.stream_id ?: PlayerSession.currentStreamId
            val playingPosition = mobileMiniGuideRows.indexOfFirst { it.stream.stream_id == playingStreamId }
                .let { if (it < 0) 0 else it }

            // After the list lays out, the playing row is scrolled to a third of the list's
            // height; an unknown channel scrolls to row 0.
            binding.mobileMiniGuideList.post {
                if (playingPosition < mobileMiniGuideAdapter.itemCount) {
                    val layoutManager = binding.mobileMiniGuideList.layoutManager as? LinearLayoutManager
                    layoutManager?.scrollToPositionWithOffset(
                        playingPosition,
                        binding.mobileMiniGuideList.height / 3
                    )
                }
            }
        }.onFailure {
            binding.mobileMiniGuidePanel.visibility = View.GONE
            binding.playerOverlayControls.visibility = View.VISIBLE
            Toast.makeText(this, "The mini guide could not be opened.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing unless the panel is visible; otherwise slides it out over 160 ms, then hides
     * it, resets its offset for the next open and shows the controls.
     */
    private fun closeMobileMiniGuide() {
        if (binding.mobileMiniGuidePanel.visibility != View.VISIBLE) return

        binding.mobileMiniGuidePanel.animate()
            .translationX(binding.mobileMiniGuidePanel.width.toFloat())
            .setDuration(160)
            .withEndAction {
                binding.mobileMiniGuidePanel.visibility = View.GONE
                binding.mobileMiniGuidePanel.translationX = 0f
                showPlayerOverlayControls()
            }
            .start()
    }

    // ── Mini-guide helpers ────────────────────────────────────────────────

    private fun loadMobileMiniGuideEpg(streamId: Int) {
        // Builds one channel's mini-guide card, using loaded listings or a small on-demand fetch,
        // and updates the adapter only if the activity is still alive.
        lifecycleScope.launch {
            val data = runCatching {
                val channel = allRows.firstOrNull { row -> row.stream.stream_id == streamId }
                val now = System.currentTimeMillis()
                // Prefer the EPG already loaded for this channel; fall back to an
                // on-demand fetch only when the row hasn't loaded its EPG yet.
                val epg = channel?.programs?.takeIf { it.isNotEmpty() }
                    ?: runCatching {
                        PlaylistRepository.epg(this@MobileGuideActivity, streamId, 2)
                            .epg_listings.mapNotNull { it.toEpgEntry() }
                    }.getOrDefault(emptyList())
                // Currently airing entry: start <= now < end.
                val cur = epg.firstOrNull {
                    (EpgUtils.parseDate(it.start)?.time ?: Long.MAX_VALUE) <= now &&
                        now < (EpgUtils.parseDate(it.end)?.time ?: Long.MIN_VALUE)
                } ?: epg.firstOrNull()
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
            // The coroutine may finish after the activity begins finishing, so the adapter is
            // touched only while it is alive.
            if (!isFinishing && !isDestroyed && ::mobileMiniGuideAdapter.isInitialized) {
                mobileMiniGuideAdapter.updateEpg(streamId, data)
            }
        }
    }

    /**
     * A null result means the stream has no playable URL, and playChannel stops with a message.
     */
    private fun streamUrlOrNull(streamId: Int): String? =
        PlaylistRepository.streamUrlOrNull(this, streamId)

    // ══════════════════════════════════════════════════════════════════════

    // ── Orientation ────────────────────────────────────────────────────────

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reaching portrait re-arms automatic fullscreen; while another screen is open only the
        // layout is updated, with no orientation forcing.
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            suppressRotationFullscreen = false
        }
        if (navigatingAwayFromGuide) {
            applyOrientationLayout(newConfig.orientation)
            return
        }
        // Phones without auto-rotate fullscreen are kept in portrait unless fullscreen was requested.
        if (!manualFullscreen && !isTabletDevice() && !autoRotateFullscreenEnabled() &&
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            // Forces portrait and skips the landscape layout entirely.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        applyOrientationLayout(newConfig.orientation)
    }

    // ── Video zoom ────────────────────────────────────────────────────────

    private fun changeVideoZoom(direction: Int) {
        // Clamped to the valid range, so stepping past either end stays there. For example, index
        // 2 with direction +1 stays 2 (Zoom).
        videoZoomIndex = (videoZoomIndex + direction).coerceIn(videoZoomModes.indices)
        // The new index is saved so the next launch restores it.
        getSharedPreferences("mobile_player", MODE_PRIVATE)
            .edit()
            .putInt("video_zoom_index", videoZoomIndex)
            .apply()
        applyVideoZoomMode(showMessage = true)
        showPlayerOverlayControls()
    }

    /**
     * Applies the zoom mode and label, clamping the index again; buttons at either end are
     * disabled and dimmed to 0.45, so at index 0 (Fit) zoom-out is off.
     */
    private fun applyVideoZoomMode(showMessage: Boolean) {
        if (!::binding.isInitialized) return
        val b = binding
        videoZoomIndex = videoZoomIndex.coerceIn(videoZoomModes.indices)
        b.mobilePlayer.setResizeMode(videoZoomModes[videoZoomIndex])
        b.zoomModeLabel.text = videoZoomLabels[videoZoomIndex]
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
     * On unless the "hide_my_media_nav" preference is set; VOD additionally needs an xtream
     * session.
     */
    private fun myMediaAvailable(): Boolean =
        !getSharedPreferences("dino_tv_ui", MODE_PRIVATE).getBoolean("hide_my_media_nav", false)

    // ── Navigation ─────────────────────────────────────────────────────────

    private fun openVodScreen() {
        // The guide is prepared for leaving (fullscreen dropped, player paused) before the Pro
        // check runs.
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
        // Both features show a chooser, one opens directly, and with neither nothing happens,
        // though applyNavBarPreferences hides the button in that case.
        val vod = vodAvailable()
        val media = myMediaAvailable()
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
        // The when below matches these indexes, so the two must be kept in the same order.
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
                        // Settings opens through settingsLauncher so its result action is handled
                        // on return.
                        settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // This part of MobileGuideActivity handles the navigation dock and its labels, the channel
    // search dialog, the player overlay controls, picture-in-picture entry and exit, and
    // fullscreen orientation.
    private fun applyNavBarPreferences() {
        // Refreshes the dock from preferences: library icon and label, multiview and search
        // visibility, and the labels under icons.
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
            // Both features give the combined Library entry, otherwise the single available one.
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
        // Only TextViews directly inside each dock slot are hidden or shown; deeper views are not
        // scanned.
        for (index in 0 until binding.mobileDock.childCount) {
            val slot = binding.mobileDock.getChildAt(index) as? ViewGroup ?: continue
            for (j in 0 until slot.childCount) {
                (slot.getChildAt(j) as? TextView)?.visibility =
                    if (hideLabels) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Search dialog for compact mode, prefilled with the current text and cursor at its end.
     */
    private fun showChannelSearchDialog() {
        val input = EditText(this).apply {
            hint = "Channel name"
            setText(searchText)
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(themeColor(this@MobileGuideActivity, R.attr.tTextPrimary))
            setHintTextColor(themeColor(this@MobileGuideActivity, R.attr.tTextSecondary))
        }
        // 20 dp sides and 10 dp top; at density 3 that is 60 px and 30 px.
        val horizontalPadding = (resources.displayMetrics.density * 20).toInt()
        val container = FrameLayout(this).apply {
            setPadding(horizontalPadding, horizontalPadding / 2, horizontalPadding, 0)
            addView(input)
        }

        // Writing into the search box triggers its text watcher, so Search and Clear both go
        // through the same debounced filter.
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

    /**
     * Shows the overlay for three seconds: nothing in picture-in-picture, only the fullscreen
     * toggle in the guide, and the full controls with play/pause in fullscreen.
     */
    private fun showPlayerOverlayControls() {
        val isPipMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            isInPictureInPictureMode
        if (isPipMode) {
            hideUiForPictureInPicture()
            return
        }

        val isFullscreenPlayer = isFullscreenPlayerActive()
        if (!isFullscreenPlayer) {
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
        updateMobilePlayPauseIcon()
        // Always show play/pause in fullscreen so the user can control playback.
        binding.mobilePlayPause.visibility = android.view.View.VISIBLE
        binding.playerOverlayControls.visibility = android.view.View.VISIBLE
        binding.playerOverlayControls.alpha = 1f
        overlayHandler.postDelayed(hideOverlayRunnable, 3000L)
    }

    /**
     * The icon follows playWhenReady rather than isPlaying, so a buffering stream still shows
     * pause.
     */
    private fun updateMobilePlayPauseIcon() {
        if (!::binding.isInitialized) return
        val player = PlayerSession.get(this)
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

    /**
     * Toggles playback and keeps the overlay pinned while paused, letting it auto-hide only after
     * resuming.
     */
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
            overlayHandler.removeCallbacks(hideOverlayRunnable)
            binding.mobilePlayPause.visibility = android.view.View.VISIBLE
            binding.playerOverlayControls.visibility = android.view.View.VISIBLE
            binding.playerOverlayControls.alpha = 1f
        }
    }

    /**
     * Cancels both hide timers and running fades, then hides every overlay, control, message and
     * the mini guide so only video remains in the small window.
     */
    private fun hideUiForPictureInPicture() {
        if (!::binding.isInitialized) return
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.removeCallbacks(hideChannelInfoRunnable)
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

    /**
     * From API 31 the system enters picture-in-picture on leaving only when a media item is
     * loaded, at 16:9.
     */
    private fun updateAutomaticPictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val hasVideo = PlayerSession.get(this).currentMediaItem != null
        setPictureInPictureParams(
            PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .setAutoEnterEnabled(hasVideo)
                .build()
        )
    }

    /**
     * Manual entry for API 26 to 30, called from onUserLeaveHint; it refuses with a toast when
     * nothing has been played.
     */
    private fun enterPictureInPictureIfPlaying() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, "Picture-in-picture is not supported on this device.", Toast.LENGTH_SHORT).show()
            return
        }
        val hasVideo = PlayerSession.get(this).currentMediaItem != null
        if (!hasVideo) {
            Toast.makeText(this, "Start a channel before using picture-in-picture.", Toast.LENGTH_SHORT).show()
            return
        }
        enterPictureInPictureMode(
            PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
        )
    }

    /**
     * Entering hides the guide and fills the window with the player; leaving re-lays the screen
     * and, during a session, schedules the 1.5 s dismissal check.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        if (isInPictureInPictureMode) {
            pipSessionActive = true
            activityResumed = false
            pipDismissHandler.removeCallbacks(confirmPipDismissed)
            hideUiForPictureInPicture()
            binding.mobileDock.visibility = android.view.View.GONE
            binding.searchBox.visibility = android.view.View.GONE
            binding.currentCategory.visibility = android.view.View.GONE
            binding.channelCount.visibility = android.view.View.GONE
            binding.guideLoading.visibility = android.view.View.GONE
            binding.channelList.visibility = android.view.View.GONE
            binding.playerContainer.layoutParams = binding.playerContainer.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            return
        }

        if (pipSessionActive) {
            pipDismissHandler.removeCallbacks(confirmPipDismissed)
            // Expanding back starts the activity and cancels this check, while closing the window
            // leaves it to finish the task.
            pipDismissHandler.postDelayed(confirmPipDismissed, 1500)
        }

        applyOrientationLayout(resources.configuration.orientation)
        showPlayerOverlayControls()
    }

    /**
     * 600 dp smallest width or more counts as a tablet.
     */
    private fun isTabletDevice(): Boolean =
        resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Skipped during manual fullscreen so the sensor-landscape request stays; tablets and
     * auto-rotate phones may rotate freely, other phones are locked to portrait.
     */
    private fun applyPhoneOrientationPreference() {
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

    /**
     * Computes fullscreen from the current configuration the same way applyOrientationLayout does
     * from its argument; changes to one need the same change in the other.
     */
    private fun isFullscreenPlayerActive(): Boolean {
        val landscapeAuto = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            !isTabletDevice() &&
            autoRotateFullscreenEnabled() &&
            !suppressRotationFullscreen
        return !navigatingAwayFromGuide && (manualFullscreen || landscapeAuto)
    }

    /**
     * The landscape layout is applied at once instead of waiting for the rotation to arrive.
     */
    private fun enterManualFullscreen() {
        suppressRotationFullscreen = false
        manualFullscreen = true
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        applyOrientationLayout(Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Example: a phone in landscape with auto-rotate on would still count as fullscreen through
     * the landscape rule, so suppression is set until portrait is reached.
     */
    private fun exitManualFullscreen() {
        suppressRotationFullscreen =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !isTabletDevice()
        manualFullscreen = false
        applyPhoneOrientationPreference()
        applyOrientationLayout(resources.configuration.orientation)
    }

    /**
     * Hides the system bars through both the insets controller and the older flags, with bars
     * coming back briefly on a swipe.
     */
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

    /**
     * Shows either the fullscreen player, with guide views hidden, or the guide with a
     * fixed-height player, based on the given orientation and the fullscreen flags.
     */
    private fun applyOrientationLayout(orientation: Int) {
        val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val tablet = isTabletDevice()
        val automaticFullscreen =
            landscape &&
                !tablet &&
                autoRotateFullscreenEnabled() &&
                !suppressRotationFullscreen
        val fullscreenActive = !navigatingAwayFromGuide &&
            (manualFullscreen || automaticFullscreen)

        if (fullscreenActive) {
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
            // The info card is shown after the controls so it reflects the channel being played.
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
            // 320 dp on a tablet in landscape, else 220 dp; at density 3, 220 dp is 660 px.
            val heightDp = if (tablet && landscape) 320 else 220
            binding.playerContainer.updateLayoutParams {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = (heightDp * resources.displayMetrics.density).toInt()
            }
            enterImmersiveFullscreen()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
        }
        binding.playerContainer.requestLayout()
    }

    /**
     * Back closes the mini guide first, then leaves fullscreen, and only then goes back normally.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.mobileMiniGuidePanel.visibility == VISIBLE) {
            closeMobileMiniGuide()
        } else if (isFullscreenPlayerActive()) {
            exitManualFullscreen()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The overlays are hidden before the system may shrink the window; API 26 to 30 enter
     * picture-in-picture here, while API 31+ relies on auto-enter.
     */
    override fun onUserLeaveHint() {
        hideUiForPictureInPicture()
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.S) {
            enterPictureInPictureIfPlaying()
        }
    }

    /**
     * Runs once: clears timers, detaches and releases the player, then posts the restart so it
     * runs after the current callback returns.
     */
    private fun routeToSelectedGuide() {
        if (deviceModeSwitchInProgress) return
        deviceModeSwitchInProgress = true
        overlayHandler.removeCallbacksAndMessages(null)
        pipDismissHandler.removeCallbacksAndMessages(null)
        pipSessionActive = false
        if (::binding.isInitialized) binding.mobilePlayer.player = null
        PlayerSession.release()
        window.decorView.post { DeviceProfile.restartInCorrectGuide(this) }
    }

    /**
     * Drops fullscreen, disables auto picture-in-picture, clears overlays and pauses before
     * another screen opens.
     */
    private fun prepareForSecondaryScreen() {
        navigatingAwayFromGuide = true
        manualFullscreen = false
        suppressRotationFullscreen = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
        // The guide layout re-enters immersive mode, so the lines after it undo that to show the
        // system bars for the next screen.
        applyOrientationLayout(resources.configuration.orientation)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        supportActionBar?.show()
    }

    /**
     * Cleared here so the picture-in-picture dismissal check sees the activity as not resumed.
     */
    override fun onPause() {
        activityResumed = false
        super.onPause()
    }

    /**
     * Stops timers; during a picture-in-picture session without the window schedules the dismissal
     * check, otherwise pauses unless in picture-in-picture or handing off to the other guide.
     */
    override fun onStop() {
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        super.onStop()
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

    /**
     * Regaining focus re-hides the system bars in fullscreen, or keeps them shown while another
     * screen is being opened.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!isTabletDevice() && autoRotateFullscreenEnabled()) {
            val orientation = resources.configuration.orientation
        }
        if (hasFocus && isFullscreenPlayerActive() && !navigatingAwayFromGuide) {
            enterImmersiveFullscreen()
        } else if (hasFocus && navigatingAwayFromGuide) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            WindowCompat.setDecorFitsSystemWindows(window, true)
            WindowInsetsControllerCompat(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * A picture-in-picture window expanded back starts the activity, so the pending dismissal
     * check is cancelled.
     */
    override fun onStart() {
        super.onStart()
        activityResumed = true
        pipDismissHandler.removeCallbacks(confirmPipDismissed)
    }

    /**
     * Checks theme and device mode first, then resets picture-in-picture state, restores the guide
     * after navigation and re-applies player, layout, filter, dock and the listing auto-refresh.
     */
    override fun onResume() {
        super.onResume()
        // Recreate when the theme changed since it was applied.
        appliedThemeId?.takeIf { applied ->
            applied != ThemeManager.current(this)
        }?.let {
            // Returning after recreate skips the rest, which the new instance runs itself.
            recreate()
            return
        }
        if (!DeviceProfile.isCorrectGuideActivity(this)) {
            routeToSelectedGuide()
            return
        }
        activityResumed = true
        pipDismissHandler.removeCallbacks(confirmPipDismissed)
        pipSessionActive = false
        if (navigatingAwayFromGuide) {
            navigatingAwayFromGuide = false
            // Returning in landscape on a phone keeps automatic fullscreen off until portrait is
            // reached.
            suppressRotationFullscreen =
                resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !isTabletDevice()
        }
        // Re-attaches the player returned by PlayerSession.get to the view.
        binding.mobilePlayer.player = PlayerSession.get(this)
        updateAutomaticPictureInPicture()
        applyPhoneOrientationPreference()
        applyOrientationLayout(resources.configuration.orientation)
        applyFilter()
        applyNavBarPreferences()
        scheduleEpgAutoRefresh()
    }

    /**
     * Clears all handlers and the player listener; the shared player is released only when truly
     * finishing, with no configuration change, picture-in-picture session or guide hand-off.
     */
    override fun onDestroy() {
        overlayHandler.removeCallbacksAndMessages(null)
        pipDismissHandler.removeCallbacksAndMessages(null)
        filterHandler.removeCallbacksAndMessages(null)
        epgAutoRefreshHandler.removeCallbacksAndMessages(null)
        playerListener?.let { listenedPlayer?.removeListener(it) }
        playerListener = null
        listenedPlayer = null
        // A tablet hand-off in onCreate leaves binding unset.
        if (::binding.isInitialized) binding.mobilePlayer.player = null
        if (isFinishing && !isChangingConfigurations &&
            !pipSessionActive && !deviceModeSwitchInProgress) {
            PlayerSession.release()
        }
        super.onDestroy()
    }
}
