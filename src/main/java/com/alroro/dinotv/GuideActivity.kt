/*
 * Shows a live-TV program guide: channel rows, each with horizontally scrolling program cells
 * across an eight-hour window, plus a category drawer, a utility menu drawer and a small preview
 * player. A full refresh loads categories and streams, shows every row with filler cells, then
 * enables EPG loading. Listings are then fetched only for rows near the visible window, tracked
 * through epgCache and epgInFlight. Each refresh or session restore bumps refreshGeneration, and
 * coroutines compare against the value they captured so results from a superseded run are dropped.
 * The preview and the full-screen player share one ExoPlayer through PlayerSession; the
 * full-screen result rebinds that player to the preview without retuning. dispatchKeyEvent routes
 * remote keys by which drawer is open, and onStop saves the guide position and session data that
 * the next launch restores.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityGuideBinding
import com.alroro.dinotv.databinding.DialogChannelActionsBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Declared open: isTabletTouchUi tells the tablet layout apart by checking whether the running
 * instance is a TabletGuideActivity, so the touch-only setup and the continue-watching prompt run
 * only in that subclass.
 */
open class GuideActivity : AppCompatActivity() {
    /**
     * Program lists keyed by stream_id. A key present here means that stream's listings are
     * already known for this refresh, so loadEpgForVisibleWindow skips it. Internal so code
     * elsewhere in the module can fill it. Cleared by every full refresh and refilled from
     * GuideSessionCache on a session restore.
     */
    internal val epgCache = HashMap<Int, List<EpgEntry>>()
    /**
     * Stream ids whose listings have been requested but not yet stored. loadEpgForVisibleWindow
     * adds them before launching the fetch, so a second scroll event in the meantime does not
     * request the same channels again.
     */
    internal val epgInFlight = HashSet<Int>()
    /**
     * Every stream of the current refresh, before category or hidden filtering. It stays empty
     * while loading, and while it is empty EPG loading, the session-cache save and Manage Channels
     * are all skipped.
     */
    private var loadedStreams: List<LiveStream> = emptyList()

    /**
     * Settings reports what changed through the "settings_action" extra. A result with no data or
     * an unknown value matches no branch and leaves the guide untouched.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.data?.getStringExtra("settings_action")) {
                "playback_mode_changed" -> rebuildPreviewPlayer()
                "refresh" -> {
                    // Drop the cached M3U so the playlist is downloaded again.
                    PlaylistRepository.clear()
                    refreshPlaylistAndEpg(showMessage = true)
                }
                "interface_changed" -> {
                    // Relaunch the matching guide class if the chosen layout differs
                    // from this one; otherwise just refresh in place.
                    if (!DeviceProfile.isCorrectGuideActivity(this)) {
                        // The matching guide class is a different Activity, so this one hands off
                        // and the rest of the settings result is not applied here.
                        routeToSelectedGuide()
                    } else {
                        // Same guide class: the header text sizes are reapplied before the reload
                        // so the rebuilt timeline labels use the new scale.
                        applyGuideFontSize()
                        refreshPlaylistAndEpg(showMessage = false)
                    }
                }
            }
        }
    /**
     * The favorites screen may have reordered or removed favorites, so the selected category is
     * filtered again. Focus is not restored, because the pending-restore fields are meant only for
     * the saved launch position.
     */
    private val manageFavoritesLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            applyCategory(restoreFocus = false)
        }
    /**
     * Channels or groups may have been hidden or unhidden, which changes both the drawer and the
     * rows, so a full reload runs instead of a local refilter.
     */
    private val manageChannelsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshPlaylistAndEpg(showMessage = false)
        }

    /**
     * Handles only RESULT_OK with a positive "current_stream_id" that still exists in allRows. Any
     * other result leaves the preview as it was.
     */
    private val fullScreenLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            val streamId = result.data?.getIntExtra("current_stream_id", -1) ?: -1
            if (streamId <= 0) return@registerForActivityResult

            // If a refresh removed the channel that was playing full screen, the lookup fails and
            // nothing is rebound.
            val stream = allRows.firstOrNull { it.stream.stream_id == streamId }?.stream ?: return@registerForActivityResult

            // Keep the stream that was playing full screen and show it in the preview.
            activePreviewStreamId = streamId
            lastPreviewStreamId = null
            // Stays true only during this rebind, until the end of the callback. If onStop runs in
            // between, it sees the flag and skips pausing the shared player.
            returningFromFullScreen = true
            binding.selectedProgramTitle.text = stream.name
            binding.selectedProgramTime.text = "Playing in preview"
            binding.selectedProgram.text = "Instant Tune kept the same stream active while returning from full screen."
            ensurePreviewPlayer()
            // Rebind the shared player to the preview surface.
            val player = PlayerSession.get(this)
            previewPlayer = player
            // Assigning null first makes the PlayerView release and re-attach the player, even
            // though the same instance is being set again.
            binding.guidePreview.player = null         // detach
            binding.guidePreview.player = player       // reattach
            binding.previewLoading.visibility = View.VISIBLE
            binding.previewStatus.visibility = View.GONE
            // Resume the shared player without re-tuning.
            player.playWhenReady = true
            // A player left idle, for example after being stopped or after an error, must be
            // prepared again before play can produce output.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
            // Re-bind and resume once more on the next frame if still resumed.
            binding.guidePreview.removeCallbacks(previewResumeRunnable)
            previewResumeRunnable = Runnable {
                // The check is made when the runnable runs, not when it is posted, because the
                // activity may have been paused or finished before the next frame.
                val resumedNow = !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                Log.w("GuideActivity", "instant-tune resumeRunnable FIRED: stillResumed=$resumedNow")
                if (resumedNow) {
                    binding.guidePreview.player = player
                    player.playWhenReady = true
                    player.play()
                    updatePreviewLoadingState(player)
                }
            }.also { binding.guidePreview.post(it) }
            // Sets the spinner from the player's current state at once, instead of waiting for the
            // next listener callback.
            updatePreviewLoadingState(player)
            // Cleared only after the synchronous rebind, so onStop behaves normally again for
            // later navigations.
            returningFromFullScreen = false
        }

    private lateinit var binding: ActivityGuideBinding
    private lateinit var guideAdapter: GuideAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * Every loaded stream paired with its program list, in provider order. Rows start with filler
     * cells and are rebuilt as listings arrive or the window rolls.
     */
    private var allRows: List<GuideChannelUi> = emptyList()
    /**
     * allRows filtered by the selected category and the hidden stores. This is the list submitted
     * to guideAdapter, so the adapter positions of guide view holders index directly into it.
     */
    private var visibleRows: List<GuideChannelUi> = emptyList()
    /**
     * Drawer entries: the app-local entries first, then the provider groups that are not hidden.
     */
    private var categories: List<LiveCategory> = emptyList()
    // Categories handed to the Manage Channels screen.
    private var providerCategories: List<LiveCategory> = emptyList()
    /**
     * Local handle to the shared PlayerSession player. It is set to null when leaving for a child
     * screen and filled again by ensurePreviewPlayer.
     */
    private var previewPlayer: ExoPlayer? = null
    /**
     * The player instance that previewListener is attached to. If PlayerSession hands back a
     * different instance, the listener is moved to it.
     */
    private var previewListenerPlayer: ExoPlayer? = null
    private var previewListener: Player.Listener? = null
    /**
     * Next-frame rebind posted after returning from full screen. onStop removes it, so it never
     * runs after the activity has stopped.
     */
    private var previewResumeRunnable: Runnable? = null
    /**
     * Stream most recently started in the preview. saveGuideState prefers it over the first
     * visible row when it remembers which channel to return to.
     */
    private var activePreviewStreamId: Int? = null
    private var lastPreviewStreamId: Int? = null
    private var returningFromFullScreen = false // track if we're coming back from full-screen
    /** Non-null while a channel-actions dialog is on screen, so a second
     *  open request can be dropped instead of stacking another dialog. */
    private var channelActionsDialog: AlertDialog? = null
    /**
     * Ids starting with "__" are app-local entries (all, favorites and their folders, recent). Any
     * other value is a provider category_id.
     */
    private var selectedCategoryId = "__all__"
    /**
     * The four pending-restore fields are read from guide_state in onCreate.
     * applyCategory(restoreFocus = true) consumes them once and resets them to their defaults.
     */
    private var pendingRestoreStreamId: Int? = null
    private var pendingRestoreRowOffset = 0
    private var pendingRestoreRowPosition = 0
    private var pendingRestoreTimelineX = 0
    /**
     * Incremented by every full refresh and every session restore. Coroutines capture it at launch
     * and compare on completion to tell whether they were superseded.
     */
    internal var refreshGeneration = 0
    /**
     * Incremented on each showChannelOnly call, so only the latest focused channel's XMLTV lookup
     * may overwrite the header.
     */
    internal var headerFocusGeneration = 0L
    private var refreshJob: Job? = null
    /**
     * Uptime in milliseconds before which handleChannelClick ignores clicks. A long press sets it
     * 1200 ms ahead, the dialog showing sets it 900 ms ahead, and the dialog closing sets it 500
     * ms ahead.
     */
    private var suppressChannelClickUntil = 0L
    /**
     * Makes a held center key open the channel actions only once per physical press. The flag is
     * cleared on ACTION_UP.
     */
    private var centerHoldHandled = false
    /**
     * Same one-shot guard for a held left key, which opens full screen.
     */
    private var leftHoldHandled = false
    private var awaitingExitConfirmation = false
    /**
     * Set while relaunching into the matching guide Activity, so the switch runs only once.
     */
    private var deviceModeSwitchInProgress = false
    /**
     * Resume-last-channel is tried only once per activity instance, so later refreshes or restores
     * do not launch full-screen playback again.
     */
    private var resumeAttempted = false
    /**
     * Theme id in force when the layout was inflated. onResume compares it with the current
     * setting and recreates the activity if they differ.
     */
    private var appliedThemeId: String? = null
    /**
     * False while rows hold only filler cells or while a refresh is still settling.
     * loadEpgForVisibleWindow and refreshEpgOnly do nothing until it is true.
     */
    private var epgEnabled = false
    /**
     * Left edge of the eight-hour window. Every program offset and timeline label is measured from
     * it, and it only moves forward when rolled or reset by a refresh.
     */
    private var guideStartMs = GuideTimeScale.roundedHalfHourStart()
    /**
     * Lazy because preferences can only be opened once the activity has a context.
     */
    private val guideStatePrefs: SharedPreferences by lazy { getSharedPreferences("guide_state", MODE_PRIVATE) }
    private val guideClockHandler = Handler(Looper.getMainLooper())
    private val guideClockRunnable = object : Runnable {
        override fun run() {
            // Roll the guide window forward if needed, then move the current-time line.
            rollGuideWindowIfNeeded()
            updateCurrentTimeLine()
            // Reposts itself every 30 seconds. It is removed only in onDestroy, so it keeps
            // ticking while the activity is stopped.
            guideClockHandler.postDelayed(this, 30_000L)
        }
    }

    // Every 15 minutes, refreshes the EPG when the configured interval is due or the
    // last guide refresh is more than 4 hours old.
    private val epgAutoRefreshHandler = Handler(Looper.getMainLooper())
    private val epgAutoRefreshRunnable = object : Runnable {
        override fun run() {
            val xmltvUrl = PlaylistRepository.xmlTvUrl(this@GuideActivity)
            // With no XMLTV URL there is no cache to age, so isIntervalDue receives null.
            val cacheAgeMs = if (xmltvUrl.isBlank()) null
                             else XmlTvRepository.cacheAgeMs(this@GuideActivity, xmltvUrl)
            // Force a refresh past 4h regardless of the configured interval.
            val lastRefreshMs = lastGuideRefreshAgeMs()
            // For example, a last refresh 5 hours ago gives 18,000,000 ms, which exceeds
            // 14,400,000 ms and forces a refresh whatever the configured interval.
            val forcedByStaleness = lastRefreshMs != null && lastRefreshMs > EPG_REFRESH_AGE_MS
            if (EpgAutoRefresh.isIntervalDue(this@GuideActivity, cacheAgeMs) || forcedByStaleness) {
                refreshEpgOnly()
            }
            // Reschedules itself. scheduleEpgAutoRefresh starts the chain and onStop removes it.
            epgAutoRefreshHandler.postDelayed(this, EpgAutoRefresh.CHECK_INTERVAL_MS)
        }
    }

    private fun isTabletTouchUi(): Boolean = this is TabletGuideActivity

    /**
     * The runnable is removed before posting so repeated onResume calls never run two chains side
     * by side.
     */
    private fun scheduleEpgAutoRefresh() {
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        epgAutoRefreshHandler.postDelayed(epgAutoRefreshRunnable, EpgAutoRefresh.CHECK_INTERVAL_MS)
    }

    private fun refreshEpgOnly() {
        // Does nothing until a refresh has enabled EPG loading, so neither the timer nor onResume
        // can start a guide download while channels are still loading.
        if (!epgEnabled) return
        val xmltvUrl = PlaylistRepository.xmlTvUrl(this)
        // The window is reset to the current start and the header rebuilt synchronously, even when
        // the URL is blank and no download follows.
        guideStartMs = GuideTimeScale.roundedHalfHourStart()
        buildTimeline()
        guideAdapter.updateGuideStart(guideStartMs)
        // Program offsets are relative to the new start, so the horizontal scroll returns to the
        // left edge.
        binding.timelineScroll.scrollTo(0, 0)
        lifecycleScope.launch {
            // Drop cached guide data and reload the visible rows from the XMLTV source.
            if (xmltvUrl.isBlank()) return@launch
            // Downloads the guide again, then clears the cache and in-flight markers so the
            // visible rows request their entries again (EpgRefresh.kt).
            refreshEpgOnly(xmltvUrl)
        }
    }

    // Age of the last full guide refresh, or null if none was recorded.
    private fun lastGuideRefreshAgeMs(): Long? {
        // "last_refresh" is written only at the end of a completed full refresh. The default of 0
        // means none was recorded and yields null.
        val lastRefresh = getSharedPreferences("dino_tv_refresh", MODE_PRIVATE).getLong("last_refresh", 0L)
        // For example, a stored value 3 hours old gives 10,800,000 ms, which is below the 4-hour
        // limit, so no forced refresh happens.
        return if (lastRefresh > 0L) System.currentTimeMillis() - lastRefresh else null
    }

    // Activity setup, guide and category list wiring, drawer and menu actions, and reloading or rolling
    // the guide window.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before the layout is inflated so themed attributes resolve against
        // it. Its id is kept for the onResume comparison.
        ThemeManager.apply(this)
        appliedThemeId = ThemeManager.current(this)
        binding = ActivityGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs before any data loads, so the first applyCategory already sees the saved category
        // and the pending scroll position.
        restoreSavedGuideState()

        ApiClient.initialize(applicationContext)
        // Binds the shared player to the preview view before the first channel click, so a stream
        // still playing from an earlier screen shows at once.
        ensurePreviewPlayer()

        // The adapter starts empty and reports clicks, long presses and focus changes back here.
        // Channel focus also triggers listing loads for the rows around it.
        guideAdapter = GuideAdapter(
            items = emptyList(),
            guideStartMs = guideStartMs,
            onChannelClick = { handleChannelClick(it) },
            onProgramFocus = { channel, program ->
                showProgram(channel, program)
            },
            onProgramTimelineFocus = { syncTimelineToProgram(it) },
            onChannelFocus = {
                showChannelOnly(it)
                loadEpgForVisibleWindow()
            },
            onChannelLongPress = {
                android.util.Log.d("DinoFav", "onChannelLongPress name=${it.name} id=${it.stream_id} t=${SystemClock.uptimeMillis()}")
                suppressChannelClickUntil = SystemClock.uptimeMillis() + 1200L
                showChannelActions(it)
            }
        )
        binding.guide.layoutManager = LinearLayoutManager(this).apply {
            initialPrefetchItemCount = 6
        }
        binding.guide.adapter = guideAdapter
        // Keeps the focused row focused when the adapter relayouts after a submit, which matters
        // on a remote where losing focus strands the D-pad.
        binding.guide.setPreserveFocusAfterLayout(true)
        binding.guide.itemAnimator = null
        binding.guide.setItemViewCacheSize(8)
        binding.guide.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Fetch listings only once the rows stop moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) loadEpgForVisibleWindow()
            }
        })
        // The list's own size does not depend on its contents, so adapter changes do not trigger a
        // relayout of the parent.
        binding.guide.setHasFixedSize(true)
        // The now-line sits outside the horizontal scroll view, so its translation is recomputed
        // from scrollX on every scroll change.
        binding.timelineScroll.viewTreeObserver.addOnScrollChangedListener {
            updateCurrentTimeLine()
        }

        // Choosing a category selects it, refilters the rows and closes the drawer. A blocked
        // group is entered only after a correct PIN, which unlocks the session and rebinds every
        // drawer row.
        categoryAdapter = CategoryAdapter(emptyList(), { category ->
            val enterGroup = {
                selectedCategoryId = category.category_id
                binding.currentGroup.text = category.category_name
                applyCategory()
                closeDrawer()
                awaitingExitConfirmation = false
            }
            if (ParentalControls.isGroupBlocked(this, category.category_id)) {
                PinDialogs.promptForPin(this, "Unlock \"${category.category_name}\"") {
                    ParentalControls.unlockSession()
                    categoryAdapter.notifyDataSetChanged()
                    enterGroup()
                }
            } else {
                enterGroup()
            }
        })
        binding.drawerCategories.layoutManager = LinearLayoutManager(this).apply {
            initialPrefetchItemCount = 8
        }
        binding.drawerCategories.adapter = categoryAdapter
        binding.drawerCategories.itemAnimator = null
        binding.drawerCategories.setItemViewCacheSize(10)
        binding.drawerCategories.setHasFixedSize(true)

        // Each menu entry closes both drawers first. Entries that open another screen call
        // prepareForChildActivity, which detaches and pauses the preview so it does not keep
        // playing behind that screen.
        binding.menuSettings.setOnClickListener {
            closeAllDrawers()
            prepareForChildActivity()
            settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
        }
        binding.menuSearch.setOnClickListener {
            closeAllDrawers()
            prepareForChildActivity()
            startActivity(Intent(this, GlobalSearchActivity::class.java))
        }
        binding.menuMyMedia.setOnClickListener {
            closeAllDrawers()
            // Gated entries run their lambda only when BillingManager lets the user through. The
            // drawers close either way.
            BillingManager.requireProOrPrompt(this, "Plex/Emby integration") {
                prepareForChildActivity()
                startActivity(Intent(this, MyMediaActivity::class.java))
            }
        }
        binding.menuMultiview.setOnClickListener {
            closeAllDrawers()
            BillingManager.requireProOrPrompt(this, "Multiview") {
                prepareForChildActivity()
                startActivity(Intent(this, MultiviewActivity::class.java))
            }
        }
        // The login screen is opened in provider-management mode through the "manage_providers"
        // extra.
        binding.menuSwitchProvider.setOnClickListener {
            closeAllDrawers()
            prepareForChildActivity()
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("manage_providers", true)
            )
        }
        binding.menuManageChannels.setOnClickListener {
            closeAllDrawers()
            BillingManager.requireProOrPrompt(this, "Manage Channels") {
                // openManageChannels checks that channels have loaded before leaving the guide.
                openManageChannels()
            }
        }
        binding.menuMovies.setOnClickListener {
            closeAllDrawers()
            BillingManager.requireProOrPrompt(this, "VOD") {
                prepareForChildActivity()
                startActivity(VodCatalogActivity.intent(this, series = false))
            }
        }
        binding.menuTvShows.setOnClickListener {
            closeAllDrawers()
            BillingManager.requireProOrPrompt(this, "VOD") {
                prepareForChildActivity()
                startActivity(VodCatalogActivity.intent(this, series = true))
            }
        }

        // Xtream-only shortcuts — they're hidden for other provider types.
        val isXtream = Session.type(this) == "xtream"
        // Movies and TV Shows stay hidden for non-Xtream sessions. The utility drawer's up/down
        // handling skips hidden buttons for the same reason.
        binding.menuMovies.visibility = if (isXtream) android.view.View.VISIBLE else android.view.View.GONE
        binding.menuTvShows.visibility = if (isXtream) android.view.View.VISIBLE else android.view.View.GONE

        // applyGuideFontSize already rebuilds the timeline and rebinds both lists. The following
        // calls then set up the tablet touch handlers and start loading data.
        applyGuideFontSize()
        buildTimeline()
        configureTabletTouchUi()
        loadGuideDataOrRestore()
        // The first run happens right away, then the runnable schedules itself every 30 seconds.
        guideClockHandler.post(guideClockRunnable)
    }

    /**
     * Identifies the provider whose data the session cache holds: the active profile id, or the
     * session type when no profile id is stored. A cache saved for another provider is then not
     * restored.
     */
    private fun guideSessionScope(): String {
        val active = ProviderProfileStore.activeId(this).trim()
        return active.ifBlank { Session.type(this) }
    }

    /** Restore the guide from the in-process session cache when available,
     *  avoiding a full provider reload; otherwise refresh playlist and EPG. */
    private fun loadGuideDataOrRestore() {
        // A warm cache for the same scope skips the network entirely. Otherwise everything is
        // cleared and downloaded again.
        if (GuideSessionCache.isWarmFor(guideSessionScope())) {
            android.util.Log.w("GuideRefresh", "restoring from session cache (no reload)")
            restoreFromSessionCache()
        } else {
            refreshPlaylistAndEpg(showMessage = false)
        }
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The reload follows because the
     * active provider may have changed while another screen was on top.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        android.util.Log.w("GuideRefresh", "onNewIntent: provider scope=${guideSessionScope()}")
        loadGuideDataOrRestore()
    }

    private fun configureTabletTouchUi() {
        // Phones and TV layouts keep D-pad-only behaviour; only the tablet subclass gets the tap
        // handlers below.
        if (!isTabletTouchUi()) return

        binding.previewContainer.isClickable = true
        binding.previewContainer.isFocusable = true
        binding.previewContainer.setOnClickListener {
            // openCurrentPreviewFullScreen returns false when nothing is tuned, or when the tuned
            // stream is not in the current rows.
            if (!openCurrentPreviewFullScreen()) {
                Toast.makeText(this, "Tap a channel to start preview", Toast.LENGTH_SHORT).show()
            }
        }
        // Tapping the guide background closes the category drawer.
        binding.guideRoot.setOnClickListener {
            if (binding.categoryDrawer.visibility == android.view.View.VISIBLE) closeDrawer()
        }
    }

    /**
     * Moves the window forward when the computed start has passed the current one. For example, if
     * it returns a value 1,800,000 ms later than guideStartMs, the labels and adapter shift by
     * half an hour and the rows are rebuilt. An equal or earlier value returns at once.
     */
    private fun rollGuideWindowIfNeeded() {
        val nowStart = GuideTimeScale.roundedHalfHourStart()
        if (nowStart <= guideStartMs) return
        guideStartMs = nowStart
        buildTimeline()
        guideAdapter.updateGuideStart(nowStart)
        // Row list and window bounds are read on the main thread, because allRows may be replaced
        // while the background rebuild runs.
        val rowsSnapshot = allRows
        val windowEnd = nowStart + GUIDE_WINDOW_MS
        lifecycleScope.launch {
            // Rebuild the rows off the main thread.
            val rebuilt = withContext(Dispatchers.Default) {
                rebuildGuideRows(rowsSnapshot, this@GuideActivity, windowEnd, nowStart)
            }
            // The window may have rolled again before this finished.
            if (guideStartMs != nowStart) return@launch
            // Only the rebuild for the latest start is applied; an older one returns before
            // touching the rows.
            allRows = rebuilt
            applyCategory(restoreFocus = false)
            binding.timelineScroll.scrollTo(0, 0)
        }
    }

    private companion object {
        /**
         * 8 × 60 × 60 × 1000 = 28,800,000 ms, which is sixteen 30-minute slots and matches the
         * sixteen labels built by buildTimeline.
         */
        const val GUIDE_WINDOW_MS = 8L * 60L * 60L * 1000L // 8 hours
        /**
         * Width in dp of the channel column left of the program cells. The now-line's x position
         * starts after it.
         */
        const val CATEGORY_WIDTH_DP = 260
        /**
         * 4 × 60 × 60 × 1000 = 14,400,000 ms, the guide age past which a refresh is forced.
         */
        private const val EPG_REFRESH_AGE_MS = 4 * 60 * 60 * 1000L
    }

    // Scale the guide's header texts by the user's guide font scale, then refresh the guide.
    private fun applyGuideFontSize() {
        // Header sizes are base sp values multiplied by the stored scale. For example, a scale of
        // 1.25 turns the 22 sp title into 27.5 sp.
        val scale = GuideFontScale.value(this)
        binding.menuHint.textSize = 16f * scale
        binding.selectedProgramTitle.textSize = 22f * scale
        binding.selectedProgramTime.textSize = 15f * scale
        binding.selectedProgram.textSize = 14f * scale
        binding.currentGroup.textSize = 15f * scale

        applyGuideOptions()
    }

    /**
     * Rebuilds the timeline labels and rebinds every drawer entry and guide row, since the font
     * scale and clock format affect all of them.
     */
    private fun applyGuideOptions() {
        buildTimeline()
        updateCurrentTimeLine()
        categoryAdapter.notifyDataSetChanged()
        guideAdapter.notifyDataSetChanged()
    }

    private fun updateCurrentTimeLine() {
        val prefs = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
        // The now-line is off unless "show_time_line" has been turned on.
        val show = prefs.getBoolean("show_time_line", false)
        if (!show) {
            binding.currentTimeLine.visibility = View.GONE
            return
        }

        val now = System.currentTimeMillis()
        // Outside the window there is no place to draw it. For example, with a window 20:00–04:00,
        // a time of 04:00 or later hides the line until the window rolls.
        if (now < guideStartMs || now >= guideStartMs + GUIDE_WINDOW_MS) {
            binding.currentTimeLine.visibility = View.GONE
            return
        }

        val d = resources.displayMetrics.density
        val offset = GuideTimeScale.timeOffsetPx(now, guideStartMs, d)
        // Position = column width in pixels + time offset − horizontal scroll. For example, at
        // density 2 the column is 520 px, so an offset of 300 px with scrollX 100 puts the line at
        // 720 px.
        val x = (CATEGORY_WIDTH_DP * d) + offset - binding.timelineScroll.scrollX
        binding.currentTimeLine.translationX = x
        binding.currentTimeLine.visibility = View.VISIBLE
        // Keep the marker above the grid but below the drawers.
        binding.currentTimeLine.bringToFront()
        binding.categoryDrawer.bringToFront()
        binding.utilityDrawer.bringToFront()
    }

    /**
     * Builds the time header from scratch on every call: all labels are removed and sixteen are
     * created, each as wide as one half-hour cell, so the header lines up with the program cells.
     */
    private fun buildTimeline() {
        binding.timeline.removeAllViews()
        val uiPrefs = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
        val clock24 = uiPrefs.getBoolean("clock_24_hour", false)
        // The "clock_24_hour" preference picks between a 24-hour and a 12-hour pattern, formatted
        // in the device locale.
        val pattern = if (clock24) "HH:mm" else "h:mm a"
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        val density = resources.displayMetrics.density
        // One label per 30-minute slot.
        repeat(16) { i ->
            val slot = TextView(this)
            slot.width = (GuideTimeScale.HALF_HOUR_WIDTH_DP * density).roundToInt()
            slot.gravity = Gravity.CENTER
            // Each label is 30 minutes after the previous one. For example, i = 3 is guideStartMs
            // + 5,400,000 ms, one and a half hours after the start.
            slot.text = format.format(Date(guideStartMs + i * 30L * 60L * 1000L))
            slot.setTextColor(themeColor(slot.context, R.attr.tTextPrimary))
            slot.textSize = 15f * GuideFontScale.value(slot.context)
            binding.timeline.addView(slot)
        }
    }

    /**
     * Full reload. It clears every cached piece of guide state, shows the progress view, loads
     * categories and streams, builds the rows with filler cells, downloads the XMLTV guide when
     * the provider needs it, and only then enables listing fetches. Each stage checks the captured
     * generation before writing to the screen.
     */
    private fun refreshPlaylistAndEpg(showMessage: Boolean) {
        // Drops the session snapshot and the global-search catalog, so neither a later restore nor
        // a search can show the channels being replaced.
        GuideSessionCache.clear()
        GlobalSearchRepository.invalidate()
        // The running refresh is cancelled, but cancellation only takes effect at its next
        // suspension point. The generation checks are what keep its late writes off the screen.
        refreshJob?.cancel()
        // Each refresh bumps [refreshGeneration]; continuations compare against the
        // value captured here to tell whether they were superseded.
        val generation = ++refreshGeneration

        // With both cleared, every row requests its listings again once EPG loading is enabled.
        epgCache.clear()
        epgInFlight.clear()
        loadedStreams = emptyList()
        guideStartMs = GuideTimeScale.roundedHalfHourStart()
        buildTimeline()
        guideAdapter.updateGuideStart(guideStartMs)
        binding.timelineScroll.scrollTo(0, 0)
        // Clear the screen and show progress while the fresh playlist and guide download.
        binding.loading.visibility = View.VISIBLE
        binding.selectedProgramTitle.text = "Refreshing Dino IPTV Player"
        binding.selectedProgramTime.text = "Downloading channel list"
        binding.selectedProgram.text = "Channels appear first. Guide rows fill in progressively."
        // All lists are emptied and both adapters are given empty lists, so nothing from the
        // previous provider stays visible during the download.
        categories = emptyList()
        allRows = emptyList()
        visibleRows = emptyList()
        categoryAdapter.submit(emptyList())
        guideAdapter.submit(emptyList())

        refreshJob = lifecycleScope.launch {
            try {
                val username = Session.username(this@GuideActivity)
                val password = Session.password(this@GuideActivity)

                // Categories and streams are requested side by side before either is awaited.
                val categoriesDeferred = async { PlaylistRepository.categories(this@GuideActivity) }
                val streamsDeferred = async {
                    // Only the stream request is wrapped in runCatching, so its failure becomes a
                    // Result that can be retried. A failure of the category request is thrown out
                    // of await into the catch block below.
                    runCatching { PlaylistRepository.streams(this@GuideActivity) }
                }
                val providerCategories = categoriesDeferred.await()
                var streamsResult = streamsDeferred.await()
                // One quiet retry when the first request returns no channels.
                var streams = streamsResult.getOrNull().orEmpty()
                // An empty result, whether from an empty list or from a failure, gets one more
                // attempt after 400 ms. The second Result replaces the first.
                if (streams.isEmpty()) {
                    delay(400)
                    streamsResult = runCatching { PlaylistRepository.streams(this@GuideActivity) }
                    streams = streamsResult.getOrNull().orEmpty()
                }
                val streamError = streamsResult.exceptionOrNull()
                // The error screen needs both conditions. An empty list without an exception
                // continues and produces a guide with no rows.
                if (streams.isEmpty() && streamError != null) {
                    // A superseded refresh must not overwrite the newer refresh's screen.
                    if (generation != refreshGeneration) {
                        return@launch
                    }
                    val error = ProviderConnectionError.from(
                        Session.type(this@GuideActivity),
                        streamError
                    )
                    binding.loading.visibility = View.GONE
                    binding.selectedProgramTitle.text = "Unable to load channels"
                    binding.selectedProgramTime.text = "Provider error"
                    binding.selectedProgram.text = error.friendlyMessage
                    return@launch
                }
                // Diagnostic: one line per refresh.
                Log.w(
                    "GuideRefresh",
                    "gen=$generation type=${Session.type(this@GuideActivity)} streams=${streams.size} categories=${providerCategories.size}"
                )

                // Ignore a result that was superseded by a newer refresh while awaiting.
                if (generation == refreshGeneration) {
                    // Grouped Favorites adds per-genre favorite sub-groups; plain "Favorites" stays.
                    val groupedFavs = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
                        .getBoolean("grouped_favorites", false)
                    // Grouped favorites adds five folder entries after the plain Favorites entry.
                    // With it off, only "__favorites__" is offered.
                    val favCategories = if (groupedFavs) {
                        listOf(
                            LiveCategory("__favorites__", "Favorites"),
                            LiveCategory("__fav_news__", "Favorites • News"),
                            LiveCategory("__fav_sports__", "Favorites • Sports"),
                            LiveCategory("__fav_movies__", "Favorites • Movies"),
                            LiveCategory("__fav_kids__", "Favorites • Kids"),
                            LiveCategory("__fav_music__", "Favorites • Music")
                        )
                    } else {
                        listOf(LiveCategory("__favorites__", "Favorites"))
                    }
                    // The unfiltered provider list is kept for Manage Channels and for looking up
                    // raw group names when hiding.
                    this@GuideActivity.providerCategories = providerCategories
                    // Reconcile the hidden-groups list against the provider's current categories.
                    HiddenGroupsStore.reconcile(this@GuideActivity, providerCategories)
                    // Hide the groups the user pruned. "Recent" is always appended — it's a
                    // fixed app-local item, not a provider group.
                    val hiddenIds = HiddenGroupsStore.ids(this@GuideActivity)
                    val realCategories = providerCategories.filter { it.category_id !in hiddenIds }
                    // Drawer order: All Channels, the favorites entries, Recent, then the visible
                    // provider groups.
                    categories = listOf(LiveCategory("__all__", "All Channels")) +
                        favCategories +
                        LiveCategory("__recent__", "Recent") +
                        realCategories
                    // If grouped favorites is off while a favorites sub-group was selected,
                    // fall back to flat Favorites.
                    if (!groupedFavs && selectedCategoryId.startsWith("__fav_")) {
                        selectedCategoryId = "__favorites__"
                        binding.currentGroup.text = "Favorites"
                    }
                    // If the remembered selection is gone or now blocked, fall back to All
                    // Channels.
                    val selectionMissing = selectedCategoryId !in categories.map { it.category_id }
                    if (selectionMissing ||
                        ParentalControls.isGroupBlocked(this@GuideActivity, selectedCategoryId)
                    ) {
                        selectedCategoryId = "__all__"
                        binding.currentGroup.text = "All Channels"
                    }
                    categoryAdapter.submit(categories)
                    // Every row shares one filler list covering the whole window until its
                    // listings arrive.
                    val placeholderProgram = placeholderPrograms()
                    loadedStreams = streams
                    // Reconcile the hidden-channels list against the provider's current channels.
                    HiddenChannelsStore.reconcile(this@GuideActivity, streams)
                    // EPG loading stays off while the rows hold only filler cells, so the scroll
                    // and focus events caused by the submit below cannot start fetches early.
                    epgEnabled = false
                    allRows = streams.map { stream -> GuideChannelUi(stream, placeholderProgram) }
                    // A saved stream id, a row position above 0 or a timeline offset above 0 means
                    // there is a saved position to return to, so applyCategory scrolls and focuses
                    // there.
                    val restoreSaved = pendingRestoreStreamId != null ||
                        pendingRestoreRowPosition > 0 || pendingRestoreTimelineX > 0
                    applyCategory(restoreSaved)

                    // Resume the last-watched channel if there is one; otherwise focus the
                    // first row (unless the saved position was restored) and offer to continue
                    // watching.
                    binding.guide.post {
                        // When the last channel is resumed, full-screen playback starts and
                        // neither first-row focus nor the continue-watching offer is needed.
                        if (maybeResumeLastChannel()) return@post
                        if (!restoreSaved) focusChannelRow(0)
                        maybeOfferContinueWatching()
                    }
                    binding.loading.visibility = View.GONE
                    binding.selectedProgramTitle.text = "Dino IPTV Player"
                    binding.selectedProgramTime.text = "Loading guide rows in the background"
                    binding.selectedProgram.text = "The guide remains responsive while listings arrive."

                    // An M3U playlist without an XMLTV URL has no guide source.
                    val hasEpgSource = !(Session.type(this@GuideActivity) == "m3u" &&
                        PlaylistRepository.xmlTvUrl(this@GuideActivity).isBlank())
                    if (hasEpgSource) {
                    val epgUrl = PlaylistRepository.xmlTvUrl(this@GuideActivity)
                    // Re-download the cached guide on launch when it is stale.
                    val stale = EpgAutoRefresh.isStaleForLaunch(
                        epgUrl.takeIf { it.isNotBlank() }
                            ?.let { XmlTvRepository.cacheAgeMs(this@GuideActivity, it) }
                    )
                    // M3U always goes through refreshAndLoad, forcing a download when the user
                    // asked for a refresh or the cache is stale. A failure is reported, but the
                    // channels stay. Other types download only when stale, and their failures are
                    // ignored.
                    if (Session.type(this@GuideActivity) == "m3u") {
                        try {
                            XmlTvRepository.refreshAndLoad(
                                this@GuideActivity,
                                epgUrl,
                                showMessage || stale
                            )
                        } catch (e: Exception) {
                            binding.selectedProgramTime.text = "Guide download failed"
                            binding.selectedProgram.text = e.message.orEmpty()
                            Toast
                                .makeText(
                                    this@GuideActivity,
                                    "Channels loaded, but XMLTV guide failed: ${e.message.orEmpty()}",
                                    Toast.LENGTH_LONG
                                )
                                .show()
                        }
                    } else if (stale && epgUrl.isNotBlank()) {
                        runCatching { XmlTvRepository.refreshAndLoad(this@GuideActivity, epgUrl, true) }
                    }
                    // Only the current refresh may enable EPG loading.
                    if (generation == refreshGeneration) {
                        epgEnabled = true
                        Log.w("GuideRefresh", "epg enabled (gen=$generation); triggering visible-window load")
                        // Posted so the layout manager reports visible positions before the first
                        // listing request.
                        binding.guide.post { loadEpgForVisibleWindow() }
                    } else {
                        Log.w("GuideRefresh", "epg NOT enabled — superseded (gen=$generation cur=$refreshGeneration)")
                    }
                    } else {
                        binding.selectedProgramTime.text = "Channels loaded"
                        binding.selectedProgram.text = "No XMLTV guide URL was supplied. Live channels are ready."
                    }
                } else {
                    // A superseded refresh exits without recording last_refresh. The finally block
                    // leaves the progress view to the newer refresh.
                    return@launch
                }
                // Reached only by the current generation, including the no-XMLTV case.
                // lastGuideRefreshAgeMs reads this timestamp.
                getSharedPreferences("dino_tv_refresh", MODE_PRIVATE)
                    .edit()
                    .putLong("last_refresh", System.currentTimeMillis())
                    .apply()
                binding.selectedProgramTime.text = "Guide updated"
                if (showMessage) {
                    Toast.makeText(this@GuideActivity, "Playlist and guide refreshed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (generation == refreshGeneration) {
                    binding.selectedProgramTitle.text = "Unable to load guide"
                    binding.selectedProgram.text = e.message.orEmpty()
                }
            } finally {
                // The progress view is hidden on every exit of the current refresh, including the
                // early returns above.
                if (generation == refreshGeneration) binding.loading.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the guide from GuideSessionCache without touching the network. It cancels any
     * running refresh, takes the cached categories, streams and listings, reconciles the hidden
     * stores against them, resets the window to the current start, and shows cached listings at
     * once with filler cells elsewhere.
     */
    private fun restoreFromSessionCache() {
        refreshJob?.cancel()
        // Bumping the generation makes a running refresh and any listing fetch launched before
        // this point discard their results.
        val generation = ++refreshGeneration
        providerCategories = GuideSessionCache.providerCategories
        categories = GuideSessionCache.categories
        HiddenGroupsStore.reconcile(this, providerCategories)
        HiddenChannelsStore.reconcile(this, GuideSessionCache.streams)

        // The remembered category may no longer exist in the cached list, or may now be
        // parental-blocked. Either way the selection falls back to All Channels.
        if (selectedCategoryId !in categories.map { it.category_id }.toSet() ||
            ParentalControls.isGroupBlocked(this, selectedCategoryId)
        ) {
            selectedCategoryId = "__all__"
            binding.currentGroup.text = "All Channels"
        }

        categoryAdapter.submit(categories)
        guideStartMs = GuideTimeScale.roundedHalfHourStart()
        buildTimeline()
        guideAdapter.updateGuideStart(guideStartMs)
        binding.timelineScroll.scrollTo(0, 0)
        loadedStreams = GuideSessionCache.streams
        epgCache.clear()
        // Cached listings are copied in, so rows already fetched show immediately and are not
        // requested again.
        epgCache.putAll(GuideSessionCache.epg)
        epgInFlight.clear()
        // EPG loading resumes in whatever state the snapshot was saved with.
        epgEnabled = GuideSessionCache.epgEnabled

        val placeholders = placeholderPrograms()
        // Rows with cached listings use them; every other row gets the shared filler list.
        allRows = loadedStreams.map { stream ->
            GuideChannelUi(stream, epgCache[stream.stream_id] ?: placeholders)
        }

        if (generation != refreshGeneration) return

        val restoreSaved = pendingRestoreStreamId != null ||
            pendingRestoreRowPosition > 0 || pendingRestoreTimelineX > 0
        applyCategory(restoreSaved)
        binding.guide.post {
            // Unlike a full refresh, a restore does not offer continue-watching.
            if (!maybeResumeLastChannel() && !restoreSaved) {
                focusChannelRow(0)
            }
        }
        binding.loading.visibility = View.GONE
        binding.selectedProgramTitle.text = "Orbit Guide"
        binding.selectedProgramTime.text = "Guide ready"
        binding.selectedProgram.text = "Listings fill in as you browse."
        binding.guide.post { loadEpgForVisibleWindow() }
    }

    /**
     * Turns short-EPG listings into program cells for one window. Entries are dropped when a time
     * cannot be parsed, the program has already ended, it starts at or after the window end, its
     * end is not after its start, or its cleaned title is blank. Duplicates are removed and the
     * rest sorted by start; the gaps are then filled by fillGuideGaps.
     */
    internal fun buildProgramsFromShortEpg(listings: List<ShortEpgListing>, windowStartMs: Long = guideStartMs): List<EpgEntry> {
        val now = System.currentTimeMillis()
        // Eight-hour guide window
        val windowEndMs = windowStartMs + GUIDE_WINDOW_MS
        return listings
            .mapNotNull { item ->
                val start = parseShortEpgTime(item.start, item.start_timestamp) ?: return@mapNotNull null
                val end = parseShortEpgTime(item.end, item.stop_timestamp) ?: return@mapNotNull null
                // For example, at 20:10 an entry for 19:00–20:00 has already ended and is dropped,
                // while 20:00–21:00 is kept and later clipped to the window start.
                if (end <= now || start >= windowEndMs || end <= start) return@mapNotNull null
                val title = EpgUtils.cleanText(item.title)
                if (title.isBlank()) return@mapNotNull null
                EpgEntry(
                    title = title,
                    description = EpgUtils.cleanText(item.description),
                    start = formatGuideTimestamp(start),
                    end = formatGuideTimestamp(end),
                    channelId = item.channel_id
                )
            }
            .distinctBy { "${it.start}|${it.end}|${it.title}" }
            .sortedBy { EpgUtils.parseDate(it.start)?.time ?: 0L }
            .let { fillGuideGaps(it, windowEndMs, windowStartMs) }
    }

    /**
     * Filler for the current window only. For the eight-hour window this is sixteen 30-minute "No
     * guide information" cells.
     */
    private fun placeholderPrograms(): List<EpgEntry> {
        val windowEndMs = guideStartMs + GUIDE_WINDOW_MS
        return fillGuideGaps(emptyList(), windowEndMs)
    }

    /**
     * Prefers the numeric timestamp over the formatted string. For example, 1,700,000,000 is below
     * 10,000,000,000, so it is read as seconds and multiplied by 1000, while 1,700,000,000,000 is
     * already milliseconds and used as is.
     */
    private fun parseShortEpgTime(formatted: String, timestamp: String): Long? {
        // Numeric timestamps below 10^10 are epoch seconds, larger ones milliseconds
        timestamp.trim().toLongOrNull()?.let { raw ->
            return if (raw < 10_000_000_000L) raw * 1000L else raw
        }
        // A blank or non-numeric timestamp falls back to parsing the formatted time. If that fails
        // too, the result is null and the caller drops the listing.
        return EpgUtils.parseDate(formatted)?.time
    }

    // Clips entries to the window and pads uncovered time with half-hour filler blocks
    internal fun fillGuideGaps(entries: List<EpgEntry>, guideEndMs: Long, windowStartMs: Long = guideStartMs): List<EpgEntry> {
        val sorted = entries
            .mapNotNull { p ->
                val s = EpgUtils.parseDate(p.start)?.time ?: return@mapNotNull null
                val e = EpgUtils.parseDate(p.end)?.time ?: return@mapNotNull null
                // Entries whose times cannot be parsed, whose length is zero or negative, or that
                // lie wholly outside the window never reach the merge loop.
                if (e <= s || e <= windowStartMs || s >= guideEndMs) return@mapNotNull null
                Triple(p, s, e)
            }
            .sortedBy { it.second }
        val result = mutableListOf<EpgEntry>()
        var cursor = windowStartMs
        val filler = 1_800_000L
        // Caps the number of filler cells per gap. For eight hours it is 28,800,000 / 1,800,000 +
        // 2 = 18, and it is clamped to 2..512 so a very wide window cannot produce unbounded
        // filler.
        val maxBlocks = ((guideEndMs - windowStartMs) / filler + 2).coerceIn(2L, 512L)
        fun addGapBlocks(from: Long, to: Long) {
            var t = from
            var blocks = 0L
            while (t < to && blocks < maxBlocks) {
                val end = (t + filler).coerceAtMost(to)
                // Guards against a cell without progress, so the loop always ends.
                if (end <= t) break
                // Filler cells carry an empty description and an empty channel id.
                result += EpgEntry("No guide information", "", formatGuideTimestamp(t), formatGuideTimestamp(end), "")
                blocks++
                t = end
            }
        }
        for ((p, s, e) in sorted) {
            if (e <= windowStartMs || s >= guideEndMs) continue
            // Clipping to the window keeps a program that began before the window from extending
            // the first cell leftward past the timeline.
            val clippedStart = maxOf(s, windowStartMs)
            val clippedEnd = minOf(e, guideEndMs)
            // An entry that ends at or before the cursor is fully covered by earlier ones and is
            // skipped; one that overlaps them starts at the cursor, as cells follow end to end.
            if (clippedStart > cursor) addGapBlocks(cursor, clippedStart)
            if (clippedEnd > cursor) {
                // copy keeps the title, description and channel id, and rewrites only the clipped
                // start and end.
                result += p.copy(start = formatGuideTimestamp(maxOf(clippedStart, cursor)), end = formatGuideTimestamp(clippedEnd))
                cursor = clippedEnd
            }
        }
        // Pads from the last cell to the window end. With no entries at all, this produces the
        // whole window as filler.
        if (cursor < guideEndMs) addGapBlocks(cursor, guideEndMs)
        return result
    }

    private fun formatGuideTimestamp(timestamp: Long): String = EpgUtils.formatEpgTimestamp(timestamp)

    /**
     * Lowercases and removes every character outside a–z and 0–9. For example, " News 24 HD "
     * becomes "news24hd".
     */
    private fun normalizeEpgKey(value: String): String =
        value.trim()
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]+"), "")

    /**
     * Scrolls the timeline so the focused program's start sits 80 dp from the left edge. For
     * example, at density 2 the anchor is 160 px, so an offset of 600 px scrolls to 440 px, and an
     * offset below 160 px scrolls to 0.
     */
    private fun syncTimelineToProgram(program: EpgEntry) {
        val start = EpgUtils.parseDate(program.start)?.time ?: return
        val offset = GuideTimeScale.timeOffsetPx(start, guideStartMs, resources.displayMetrics.density)
        val anchor = (80f * resources.displayMetrics.density).roundToInt()
        binding.timelineScroll.smoothScrollTo((offset - anchor).coerceAtLeast(0), 0)
    }

    /**
     * Chooses rows for a drawer entry: everything, recent channels, favorites, one favorites
     * folder, or one provider group. Hidden channels and hidden groups are then removed.
     */
    private fun filteredRowsFor(categoryId: String): List<GuideChannelUi> {
        val rows = when (categoryId) {
            "__all__" -> allRows
            "__recent__" -> {
                val ids = RecentStore.ids(this)
                // Recent rows follow RecentStore's id order. A stream not in that list sorts with
                // index −1, but the filter removes it anyway.
                allRows.sortedBy { ids.indexOf(it.stream.stream_id) }.filter { it.stream.stream_id in ids }
            }
            "__favorites__" -> {
                val ids = FavoritesStore.ids(this)
                val order = FavoriteOrderStore.normalize(this, ids)
                // Favorites follow the normalized order from FavoriteOrderStore, not provider
                // order. Favorite ids with no loaded stream are skipped.
                allRows.filter { it.stream.stream_id in ids }.sortedBy { order.indexOf(it.stream.stream_id) }
            }
            "__fav_movies__" -> favoriteFolderRows("Movies")
            "__fav_sports__" -> favoriteFolderRows("Sports")
            "__fav_kids__" -> favoriteFolderRows("Kids")
            "__fav_news__" -> favoriteFolderRows("News")
            "__fav_music__" -> favoriteFolderRows("Music")
            else -> allRows.filter { it.stream.category_id == selectedCategoryId }
        }
        val hideChannels = HiddenChannelsStore.ids(this)
        val hideGroups = HiddenGroupsStore.ids(this)
        // Skips the second filter pass when nothing is hidden.
        if (hideChannels.isEmpty() && hideGroups.isEmpty()) return rows
        return rows.filter { it.stream.stream_id !in hideChannels && it.stream.category_id !in hideGroups }
    }

    /**
     * Called after a channel or group is hidden. It drops newly hidden groups from the drawer,
     * moves off a hidden selection to All Channels, and refilters the rows. The drawer is
     * resubmitted only when its size changed.
     */
    private fun refreshAfterHideChange() {
        val hideGroups = HiddenGroupsStore.ids(this)
        val visibleCategories = categories.filter { it.category_id !in hideGroups }
        if (visibleCategories.size != categories.size) {
            categories = visibleCategories
            if (selectedCategoryId in hideGroups) {
                selectedCategoryId = "__all__"
                binding.currentGroup.text = "All Channels"
            }
            categoryAdapter.submit(categories)
        }
        applyCategory(restoreFocus = false)
    }

    /**
     * Rebuilds every row from a copy of epgCache on Dispatchers.Default, then refilters and
     * resubmits the list on the main thread. The copy is made on the main thread, so the
     * background build never reads the map while it is being changed.
     */
    internal fun refreshRowsFromEpgCache() {
        if (loadedStreams.isEmpty()) return
        val placeholder = placeholderPrograms()
        val streams = loadedStreams
        // A shallow copy: later puts into epgCache do not reach the background build.
        val cacheSnapshot = HashMap(epgCache)
        lifecycleScope.launch {
            val rows = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                buildRowsFromSnapshot(streams, cacheSnapshot, placeholder)
            }
            allRows = rows
            visibleRows = filteredRowsFor(selectedCategoryId)
            guideAdapter.submit(visibleRows)
        }
    }

    /**
     * Requests listings for the visible rows plus a margin of twelve rows on each side. It skips
     * any stream already cached or in flight, and does nothing while EPG loading is off, no rows
     * exist, or nothing is laid out yet.
     */
    internal fun loadEpgForVisibleWindow() {
        val lm = binding.guide.layoutManager as? LinearLayoutManager
        var first = lm?.findFirstVisibleItemPosition() ?: -1
        var last = lm?.findLastVisibleItemPosition() ?: -1
        android.util.Log.w(
            "GuideEpg",
            "loadEpgForVisibleWindow: epgEnabled=$epgEnabled loaded=${loadedStreams.size} " +
                "visible=${visibleRows.size} first=$first last=$last gen=$refreshGeneration",
        )
        if (!epgEnabled || loadedStreams.isEmpty() || visibleRows.isEmpty() || lm == null || first < 0 || last < 0) return

        val buffer = 12
        // For example, visible rows 20..27 widen to 8..39, and the upper bound is capped at the
        // last index of visibleRows.
        first = (first - buffer).coerceAtLeast(0)
        last = (last + buffer).coerceAtMost(visibleRows.lastIndex)
        if (last < first) return
        val ids = (first..last).mapNotNull { visibleRows.getOrNull(it)?.stream?.stream_id }
        // Prune genuine misses (present in neither cache nor in-flight).
        val needed = ids.filter { it !in epgCache && it !in epgInFlight }
        android.util.Log.w("GuideEpg", "window=$first..$last needed=${needed.size}")
        if (needed.isEmpty()) return
        // Ids are marked before the coroutine starts, so a call arriving before the fetch begins
        // finds them in flight and does not request them again.
        epgInFlight.addAll(needed)
        // The generation and the window start are read now on the main thread and passed to
        // fetchEpgForStreams together with the ids.
        val gen = refreshGeneration
        val guideStart = guideStartMs // bind once for the coroutine
        lifecycleScope.launch {
            fetchEpgForStreams(
                streamIds = needed,
                generation = gen,
                activity = this@GuideActivity,
                guideStart = guideStart,
            )
        }
    }

    /**
     * Refilters and resubmits the rows, fills the header from the first row, and queues a listing
     * load. With restoreFocus, it also applies the pending saved position once.
     */
    private fun applyCategory(restoreFocus: Boolean = true) {
        visibleRows = filteredRowsFor(selectedCategoryId)
        guideAdapter.submit(visibleRows)
        // Posted so the layout manager reports the new visible positions before listings are
        // requested.
        binding.guide.post { loadEpgForVisibleWindow() }
        val firstRow = visibleRows.firstOrNull()
        if (firstRow != null) {
            showChannelOnly(firstRow.stream)
            val firstProgram = firstRow.programs.firstOrNull()
            if (firstProgram != null) {
                showProgram(firstRow.stream, firstProgram)
            }
        }
        if (visibleRows.isEmpty()) return

        if (restoreFocus) {
            binding.guide.post {
                // Targets the saved stream's row if it is in the new list, otherwise the saved row
                // position clamped to the list. For example, with 40 rows and a saved position of
                // 55, row 39 is used.
                val targetPos = pendingRestoreStreamId?.let { sid ->
                    visibleRows.indexOfFirst { it.stream.stream_id == sid }.takeIf { it >= 0 }
                        ?: pendingRestoreRowPosition.coerceIn(0, visibleRows.lastIndex)
                } ?: pendingRestoreRowPosition.coerceIn(0, visibleRows.lastIndex)
                
                val lm = binding.guide.layoutManager as? LinearLayoutManager
                lm?.scrollToPositionWithOffset(targetPos, pendingRestoreRowOffset)
                binding.timelineScroll.scrollTo(pendingRestoreTimelineX, 0)
                focusChannelRow(targetPos)
                
                // Reset after use, so later calls with restoreFocus do not jump back to the old
                // position.
                pendingRestoreStreamId = null
                pendingRestoreRowPosition = 0
                pendingRestoreRowOffset = 0
                pendingRestoreTimelineX = 0
            }
        }
    }

    /**
     * Shows the category drawer and focuses the selected category's entry, or the first entry if
     * the selection is not in the list. Focus is requested on the next frame, after the scroll has
     * created that view holder.
     */
    private fun openDrawer() {
        if (binding.categoryDrawer.visibility == View.VISIBLE) return
        binding.categoryDrawer.translationX = 0f
        binding.categoryDrawer.visibility = View.VISIBLE
        val selectedIndex = categories.indexOfFirst { it.category_id == selectedCategoryId }
            .takeIf { it >= 0 } ?: 0
        binding.drawerCategories.scrollToPosition(selectedIndex)
        binding.drawerCategories.post {
            binding.drawerCategories.findViewHolderForAdapterPosition(selectedIndex)
                ?.itemView
                ?.requestFocus()
        }
    }

    /**
     * Hides the category drawer and, unless told not to, moves focus to the first visible channel
     * row.
     */
    private fun closeDrawer(restoreGuideFocus: Boolean = true) {
        if (binding.categoryDrawer.visibility != View.VISIBLE) return
        binding.categoryDrawer.visibility = View.GONE
        if (!restoreGuideFocus) return
        val lm = binding.guide.layoutManager as? LinearLayoutManager
        val pos = lm?.findFirstVisibleItemPosition()?.takeIf { it >= 0 } ?: 0
        focusChannelRow(pos)
    }

    /**
     * Opens the utility menu next to the category drawer. The category drawer is shifted 300 dp to
     * the right, and its list is made unfocusable so the D-pad stays inside the utility menu.
     */
    private fun openUtilityDrawer() {
        if (binding.categoryDrawer.visibility != View.VISIBLE) {
            openDrawer()
        }
        val density = resources.displayMetrics.density
        val width = density * 300f
        binding.utilityDrawer.translationX = 0f
        binding.utilityDrawer.visibility = View.VISIBLE
        binding.categoryDrawer.translationX = width
        binding.drawerCategories.descendantFocusability =
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.drawerCategories.isFocusable = false
        binding.drawerCategories.isFocusableInTouchMode = false
        binding.categoryDrawer.bringToFront()
        binding.utilityDrawer.bringToFront()
        // Search is the first entry, so focus starts there once the drawer has been laid out.
        binding.utilityDrawer.post {
            binding.utilityDrawer.requestFocus()
            binding.menuSearch.requestFocus()
        }
    }

    /**
     * Hides the utility menu, slides the category drawer back, and lets its list take focus again.
     * With restoreGuideFocus, focus returns to the selected category entry, not to the guide.
     */
    private fun closeUtilityDrawer(restoreGuideFocus: Boolean) {
        if (binding.utilityDrawer.visibility != View.VISIBLE) return

        binding.utilityDrawer.visibility = View.GONE
        binding.categoryDrawer.translationX = 0f
        binding.drawerCategories.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.drawerCategories.isFocusable = false
        binding.drawerCategories.isFocusableInTouchMode = false

        if (restoreGuideFocus) {
            val selectedIndex = categories.indexOfFirst { it.category_id == selectedCategoryId }.takeIf { it >= 0 } ?: 0
            binding.drawerCategories.post {
                binding.drawerCategories.findViewHolderForAdapterPosition(selectedIndex)?.itemView?.requestFocus()
            }
        }
    }

    /**
     * Resets both drawers unconditionally, whether or not either is open, then optionally focuses
     * the first visible channel row.
     */
    private fun closeAllDrawers(restoreGuideFocus: Boolean = true) {
        binding.utilityDrawer.visibility = View.GONE
        binding.categoryDrawer.translationX = 0f
        binding.drawerCategories.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.drawerCategories.isFocusable = false
        binding.drawerCategories.isFocusableInTouchMode = false
        binding.categoryDrawer.visibility = View.GONE

        if (restoreGuideFocus) {
            val visibleIndex = (binding.guide.layoutManager as? LinearLayoutManager)
                ?.findFirstVisibleItemPosition()
                ?.takeIf { it >= 0 }
                ?: 0
            focusChannelRow(visibleIndex)
        }
    }

    /**
     * Opens the stream the shared player is currently tuned to in full screen. Returns false when
     * nothing is tuned or that stream is not among the loaded rows.
     */
    private fun openCurrentPreviewFullScreen(): Boolean {
        val streamId = PlayerSession.currentStreamId ?: return false
        val stream = allRows.firstOrNull { it.stream.stream_id == streamId }?.stream ?: return false

        activePreviewStreamId = streamId
        returningFromFullScreen = true
        // The preview view lets go of the shared player before PlayerActivity starts.
        binding.guidePreview.player = null
        play(stream)
        return true
    }
    /**
     * Handles keys in order: left-hold for full screen, Menu or M for channel actions, center-hold
     * for channel actions, then DOWN events according to which drawer is open, then row-to-row
     * movement and Back on the main page. Anything left over goes to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ── Left key long-press → full-screen (works in any panel) ──
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.action == KeyEvent.ACTION_UP) {
                leftHoldHandled = false
            } else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount >= 2 && !leftHoldHandled) {
                leftHoldHandled = true
                if (openCurrentPreviewFullScreen()) return true
            }
        }

        // ── Menu key or M key short-press → channel actions ──
        // Only when no drawer is open — opens actions for the highlighted channel row.
        if ((event.keyCode == KeyEvent.KEYCODE_MENU || event.keyCode == KeyEvent.KEYCODE_M) && event.action == KeyEvent.ACTION_UP) {
            if (binding.categoryDrawer.visibility != View.VISIBLE && binding.utilityDrawer.visibility != View.VISIBLE) {
                val focusedView = currentFocus
                val row = focusedView?.let { binding.guide.findContainingViewHolder(it) } as? GuideAdapter.Holder
                val idx = row?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                if (idx in visibleRows.indices) {
                    showChannelActions(visibleRows[idx].stream)
                    return true
                }
            }
        }

        // ── Center key long-press → channel actions (only when no drawer is open) ──
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_UP) {
                centerHoldHandled = false
            } else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount >= 2 && !centerHoldHandled) {
                if (binding.categoryDrawer.visibility != View.VISIBLE &&
                    binding.utilityDrawer.visibility != View.VISIBLE) {
                    val focusedView = currentFocus
                    val row = focusedView?.let { binding.guide.findContainingViewHolder(it) } as? GuideAdapter.Holder
                    val idx = row?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                    if (idx in visibleRows.indices) {
                        centerHoldHandled = true
                        showChannelActions(visibleRows[idx].stream)
                        return true
                    }
                }
            }
        }

        // Only handle ACTION_DOWN for the rest of the method
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        val keyCode = event.keyCode

        // ── Utility drawer is open ─────────────────────────
        if (binding.utilityDrawer.visibility == View.VISIBLE) {
            // Inside the utility menu, up and down step through the visible buttons in a fixed
            // order instead of relying on default focus search, and left is swallowed.
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP -> {
                    val utilityButtons = listOf(
                        binding.menuSearch,
                        binding.menuMovies,
                        binding.menuTvShows,
                        binding.menuMyMedia,
                        binding.menuMultiview,
                        binding.menuSwitchProvider,
                        binding.menuManageChannels,
                        binding.menuSettings
                    ).filter { it.visibility == View.VISIBLE }
                    val currentIndex = utilityButtons.indexOf(currentFocus)
                    if (utilityButtons.isEmpty()) {
                        super.dispatchKeyEvent(event)
                    } else {
                        // With nothing in the list focused, DOWN picks the first button and UP the
                        // last. Otherwise the index moves by one and stops at either end. For
                        // example, DOWN on the last button keeps it focused.
                        val targetIndex = when {
                            currentIndex == -1 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> 0
                            currentIndex == -1 -> utilityButtons.lastIndex
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> (currentIndex + 1).coerceAtMost(utilityButtons.lastIndex)
                            else -> (currentIndex - 1).coerceAtLeast(0)
                        }
                        utilityButtons[targetIndex].requestFocus()
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Return focus to the category
                    closeUtilityDrawer(restoreGuideFocus = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Block left on utility panel
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Back from utility → close all drawers and focus the guide
                    closeAllDrawers()
                    awaitingExitConfirmation = false
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
        }

        // ── Category drawer is open ────────────────────────
        if (binding.categoryDrawer.visibility == View.VISIBLE) {
            // Inside the category drawer, up at the first entry and down at the last are consumed,
            // so focus cannot leave the list. For example, position 0 with UP returns true without
            // moving.
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val holder = currentFocus?.let { binding.drawerCategories.findContainingViewHolder(it) }
                    val currentPosition = holder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                    val itemCount = binding.drawerCategories.adapter?.itemCount ?: 0
                    if (currentPosition == RecyclerView.NO_POSITION || !(keyCode == KeyEvent.KEYCODE_DPAD_UP && currentPosition <= 0 || keyCode == KeyEvent.KEYCODE_DPAD_DOWN && currentPosition >= itemCount - 1)) {
                        super.dispatchKeyEvent(event)
                    } else {
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Close category drawer
                    closeDrawer()
                    awaitingExitConfirmation = false
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Block left on the category drawer
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Back from drawer → open utility menu with focus
                    openUtilityDrawer()
                    awaitingExitConfirmation = false
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
        }

        // ── Main page: UP / DOWN → move between channel rows ──
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            val focusedView = currentFocus
            val rowHolder = focusedView?.let { binding.guide.findContainingViewHolder(it) } as? GuideAdapter.Holder
            if (focusedView != null && rowHolder != null) {
                val rowPosition = rowHolder.bindingAdapterPosition
                if (rowPosition != RecyclerView.NO_POSITION) {
                    val newRow = rowPosition + if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                    // Keep focus in place at the first and last row.
                    if (newRow < 0 || newRow >= visibleRows.size) return true
                    // The focused view may be channelInfo itself or one of its children, so both
                    // cases count as the channel column.
                    if (focusedView == rowHolder.binding.channelInfo || isDescendantOf(focusedView, rowHolder.binding.channelInfo)) {
                        focusChannelRow(newRow)
                        return true
                    }
                    // A program cell yields its midpoint time, and focusProgramInRow picks the
                    // cell in the target row that fits it.
                    focusedProgramAnchorTime(focusedView, rowHolder)?.let { anchorTimeMs ->
                        focusProgramInRow(newRow, anchorTimeMs)
                        return true
                    }
                }
            }
        }

        // ── Back → open category drawer (never exit) ──────
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openDrawer()
            awaitingExitConfirmation = false
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Walks up the parent chain from child, so a view nested any number of levels inside parent
     * also counts.
     */
    private fun isDescendantOf(child: View?, parent: View): Boolean {
        var current = child
        while (current != null) {
            if (current == parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Scrolls to the row, then on the next frame focuses one of its program cells. A row without
     * programs gets its channel column focused instead.
     */
    private fun focusProgramInRow(rowPosition: Int, anchorTimeMs: Long) {
        if (rowPosition !in visibleRows.indices) return
        binding.guide.scrollToPosition(rowPosition)
        binding.guide.post {
            val holder = binding.guide.findViewHolderForAdapterPosition(rowPosition) as? GuideAdapter.Holder
                ?: return@post
            val row = visibleRows[rowPosition]
            if (row.programs.isEmpty()) {
                holder.binding.channelInfo.requestFocus()
                return@post
            }

            val nowMs = System.currentTimeMillis()
            var nowIndex = -1
            var anchorIndex = -1
            row.programs.forEachIndexed { index, entry ->
                val start = EpgUtils.parseDate(entry.start)?.time ?: Long.MAX_VALUE
                val end = EpgUtils.parseDate(entry.end)?.time ?: Long.MIN_VALUE
                if (nowIndex < 0 && nowMs in start until end) nowIndex = index
                if (anchorIndex < 0 && anchorTimeMs in start until end) anchorIndex = index
            }

            // Prefer the program airing now, then the one at the anchor time, then the one starting closest to now.
            val target = when {
                nowIndex >= 0 -> nowIndex
                anchorIndex >= 0 -> anchorIndex
                else -> row.programs.indices.minByOrNull { index ->
                    val start = EpgUtils.parseDate(row.programs[index].start)?.time ?: Long.MAX_VALUE
                    // For example, at 20:10 a cell starting at 20:00 (10 minutes away) wins over
                    // one at 21:00 (50 minutes away).
                    abs(start - nowMs)
                } ?: 0
            }
            // The inner program list is scrolled first, and focus is requested a frame later, once
            // the target cell has been laid out. If it still has no view, the channel column takes
            // focus.
            holder.binding.programs.scrollToPosition(target)
            holder.binding.programs.post {
                val view = holder.binding.programs.findViewHolderForAdapterPosition(target)?.itemView
                if (view != null) {
                    view.requestFocus()
                } else {
                    holder.binding.channelInfo.requestFocus()
                }
            }
        }
    }

    /**
     * Returns the middle of the focused program cell. For example, 20:00–21:00 gives 20:30. An end
     * that cannot be parsed returns the start, and an end before the start counts as zero length.
     */
    private fun focusedProgramAnchorTime(focused: View, rowHolder: GuideAdapter.Holder): Long? {
        val programHolder = rowHolder.binding.programs.findContainingViewHolder(focused) ?: return null
        val rowPosition = rowHolder.bindingAdapterPosition
        val programPosition = programHolder.bindingAdapterPosition
        if (rowPosition !in visibleRows.indices || programPosition < 0) return null
        val entry = visibleRows[rowPosition].programs.getOrNull(programPosition) ?: return null
        val start = EpgUtils.parseDate(entry.start)?.time ?: return null
        val end = EpgUtils.parseDate(entry.end)?.time ?: return start
        val duration = (end - start).coerceAtLeast(0L)
        return start + duration / 2L
    }

    /**
     * Scrolls to the row and then focuses its channel column, retrying because the view holder may
     * not exist until after the scroll's layout pass.
     */
    private fun focusChannelRow(position: Int) {
        if (position !in visibleRows.indices) return
        binding.guide.scrollToPosition(position)
        requestChannelFocus(position, attemptsLeft = 4)
    }

    /**
     * The first attempt runs on the next frame, then up to four retries follow 50 ms apart, so at
     * most five attempts are made.
     */
    private fun requestChannelFocus(position: Int, attemptsLeft: Int) {
        binding.guide.post {
            val focused = (binding.guide.findViewHolderForAdapterPosition(position) as? GuideAdapter.Holder)
                ?.binding
                ?.channelInfo
                ?.requestFocus() == true
            if (!focused && attemptsLeft > 0) {
                binding.guide.postDelayed({ requestChannelFocus(position, attemptsLeft - 1) }, 50L)
            }
        }
    }

    private fun showExitConfirmation() {
        // Choosing Yes releases the shared player and finishes this activity together with the
        // activities below it that share its affinity.
        AlertDialog.Builder(this)
            .setTitle("Exit Dino IPTV Player?")
            .setMessage("Are you sure you want to exit the app?")
            .setPositiveButton("Yes") { _, _ ->
                PlayerSession.release()
                previewPlayer = null
                finishAffinity()
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Records the stream, its row index and the row's top pixel offset, so the same row can be
     * scrolled back into place later. A stream not in visibleRows records index 0.
     */
    private fun captureGuideFocus(streamId: Int): GuideFocusSnapshot {
        val layoutManager = binding.guide.layoutManager as? LinearLayoutManager
        val targetIndex = visibleRows.indexOfFirst { it.stream.stream_id == streamId }.coerceAtLeast(0)
        val holder = binding.guide.findViewHolderForAdapterPosition(targetIndex) as? GuideAdapter.Holder
        val topOffset = holder?.itemView?.top ?: layoutManager?.findViewByPosition(targetIndex)?.top ?: 0
        return GuideFocusSnapshot(
            streamId = streamId,
            previousIndex = targetIndex,
            topOffset = topOffset,
        )
    }

    /**
     * Scrolls back to the stream's row, or to the recorded index clamped to the list if the stream
     * left it. The scroll waits 180 ms, giving the dialog time to finish closing.
     */
    private fun restoreGuideFocusAfterDialog(snapshot: GuideFocusSnapshot) {
        if (visibleRows.isEmpty()) return
        val targetIndex = visibleRows.indexOfFirst { it.stream.stream_id == snapshot.streamId }
            .takeIf { it >= 0 }
            ?: snapshot.previousIndex.coerceIn(0, visibleRows.lastIndex)
        val layoutManager = binding.guide.layoutManager as? LinearLayoutManager ?: return
        binding.guide.postDelayed({ scrollToRestoredRow(layoutManager, targetIndex, snapshot, attemptsLeft = 8) }, 180L)
    }

    /**
     * Restores the recorded top offset first, so the row reappears at the same height, then starts
     * the focus retries.
     */
    private fun scrollToRestoredRow(
        layoutManager: LinearLayoutManager,
        targetIndex: Int,
        snapshot: GuideFocusSnapshot,
        attemptsLeft: Int,
    ) {
        layoutManager.scrollToPositionWithOffset(targetIndex, snapshot.topOffset)
        focusRestoredRow(targetIndex, attemptsLeft)
    }

    /**
     * Tries every 60 ms: up to nine attempts with the eight retries passed in.
     */
    private fun focusRestoredRow(targetIndex: Int, attemptsLeft: Int) {
        binding.guide.postDelayed({
            val rowHolder = binding.guide.findViewHolderForAdapterPosition(targetIndex) as? GuideAdapter.Holder
            val focused = rowHolder?.binding?.channelInfo?.requestFocus() == true
            if (!focused && attemptsLeft > 0) {
                focusRestoredRow(targetIndex, attemptsLeft - 1)
            }
        }, 60L)
    }

    /**
     * Colors the dialog button by focus state now and again on every focus change, so the focused
     * button stands out on a remote.
     */
    private fun applyDialogButtonTheme(button: Button) {
        updateDialogButtonAppearance(button, button.hasFocus())
        button.setOnFocusChangeListener { _, hasFocus -> updateDialogButtonAppearance(button, hasFocus) }
    }

    private fun updateDialogButtonAppearance(button: Button, focused: Boolean) {
        button.backgroundTintList = ColorStateList.valueOf(
            getColor(if (focused) R.color.dino_green else R.color.panel_alt)
        )
        button.setTextColor(getColor(if (focused) R.color.category_focus_text else R.color.text_primary))
    }

    /**
     * Hands the full channel and provider-group lists to ManageChannelsActivity through its static
     * fields rather than intent extras. When that screen returns, manageChannelsLauncher triggers
     * a full refresh.
     */
    private fun openManageChannels() {
        if (loadedStreams.isEmpty()) {
            Toast.makeText(this, "Channels are still loading \u2014 try again in a moment", Toast.LENGTH_SHORT).show()
            return
        }
        ManageChannelsActivity.channelsInput = loadedStreams
        ManageChannelsActivity.groupsInput = providerCategories
        manageChannelsLauncher.launch(Intent(this, ManageChannelsActivity::class.java))
    }

    /**
     * Sends only favorites that still exist among the loaded rows, as two parallel arrays (ids and
     * names) in the saved favorites order.
     */
    private fun openManageFavorites() {
        val ctx = this
        val orderedIds = FavoriteOrderStore.normalize(ctx, FavoritesStore.ids(ctx))
        val validIds = ArrayList<Int>()
        val validNames = ArrayList<String>()
        val rowByStreamId = allRows.associateBy { it.stream.stream_id }
        for (id in orderedIds) {
            val stream = rowByStreamId[id]?.stream ?: continue
            validIds.add(id)
            validNames.add(stream.name)
        }
        if (validIds.isEmpty()) {
            Toast.makeText(ctx, "No favorites to manage", Toast.LENGTH_SHORT).show()
            return
        }
        manageFavoritesLauncher.launch(
            Intent(ctx, ManageFavoritesActivity::class.java)
                .putExtra("ids", validIds.toIntArray())
                .putExtra("names", validNames.toTypedArray()),
        )
    }

    /**
     * Long-press on a guide row → "Add [Channel Name] to Favorites" dialog with the
     * favorites, multiview and hide actions for that channel.
     */
    private fun showChannelActions(stream: LiveStream) {
        // Prevent stacking. Cleared in the dismiss listener further down so the
        // next genuine long-press reopens cleanly.
        if (channelActionsDialog != null) {
            Log.d("DinoFav", "showChannelActions DUPLICATE suppressed (dialog already open) id=${stream.stream_id}")
            return
        }
        Log.d("DinoFav", ">>> showChannelActions ENTER name=${stream.name} id=${stream.stream_id} t=${android.os.SystemClock.uptimeMillis()}")
        val actionsBinding = DialogChannelActionsBinding.inflate(LayoutInflater.from(this))

        val dialog = AlertDialog.Builder(this)
            .setView(actionsBinding.root)
            .create()
        // Stored before the dialog is shown, so a second open request in the meantime is already
        // rejected.
        channelActionsDialog = dialog
        // Captured while the long-pressed row still has focus, so closing the dialog can return to
        // it.
        val dialogOpenFocus = captureGuideFocus(stream.stream_id)

        val isFavorite = FavoritesStore.ids(this).contains(stream.stream_id)

        actionsBinding.dialogTitle.text = if (isFavorite) {
            "${stream.name} is in Favorites"
        } else {
            "Add ${stream.name} to Favorites?"
        }
        actionsBinding.addFavorite.text = if (isFavorite) "Remove from Favorites" else "Add to Favorites"
        // The Manage Favorites entry reuses the moveUp button and appears only for a favorite
        // while the flat Favorites category is selected.
        val showManageFavorites = selectedCategoryId == "__favorites__" && isFavorite
        actionsBinding.moveUp.text = "Manage Favorites"
        actionsBinding.moveUpDivider.visibility = if (showManageFavorites) View.VISIBLE else View.GONE
        actionsBinding.moveUp.visibility = if (showManageFavorites) View.VISIBLE else View.GONE
        actionsBinding.moveDownDivider.visibility = View.GONE
        actionsBinding.moveDown.visibility = View.GONE
        val sharedPrefs = getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
        val groupedFavoritesEnabled = sharedPrefs.getBoolean("grouped_favorites", false)
        actionsBinding.favoriteFoldersDivider.visibility = if (groupedFavoritesEnabled) View.VISIBLE else View.GONE
        actionsBinding.manageMultipleFavorites.visibility = if (groupedFavoritesEnabled) View.VISIBLE else View.GONE
        // App-local entries have ids starting with "__" and are excluded. A group that is not in
        // the drawer, for example one already hidden, gives null and hides the option.
        val groupName = categories.firstOrNull { it.category_id == stream.category_id && !it.category_id.startsWith("__") }?.category_name
        val canHideGroup = stream.category_id.isNotBlank() && groupName != null
        actionsBinding.hideGroup.text = groupName?.let { "Hide Group: $it" } ?: "Hide Group"
        actionsBinding.hideGroup.visibility = if (canHideGroup) View.VISIBLE else View.GONE
        actionsBinding.hideGroupDivider.visibility = if (canHideGroup) View.VISIBLE else View.GONE

        actionsBinding.addFavorite.setOnClickListener {
            Log.d("DinoFav", "addFavorite BUTTON CLICKED id=${stream.stream_id} wasFavorite=${FavoritesStore.isFavorite(this, stream.stream_id)} t=${android.os.SystemClock.uptimeMillis()}")
            // Pro gate: adding / removing favorites prompts an upgrade.
            BillingManager.requireProOrPrompt(this@GuideActivity, "Favorites") {
                Log.d("DinoFav", "addFavorite: inside requireProOrPrompt (user is Pro/allowed)")
                val nowFav = FavoritesStore.toggle(this@GuideActivity, stream.stream_id)
                Log.d("DinoFav", "addFavorite: toggled -> nowFavorite=$nowFav")
                // Brings the stored favorites order in line with the changed favorites set.
                FavoriteOrderStore.normalize(this@GuideActivity, FavoritesStore.ids(this@GuideActivity))
                // Inside a favorites view the filtered list has to be rebuilt; elsewhere
                // only this row's star needs to be re-bound.
                if (selectedCategoryId == "__favorites__" || selectedCategoryId.startsWith("__fav_")) {
                    applyCategory(restoreFocus = false)
                } else {
                    val idx = visibleRows.indexOfFirst { it.stream.stream_id == stream.stream_id }
                    if (idx >= 0) guideAdapter.notifyItemChanged(idx)
                }
                dialog.dismiss()
            }
        }
        actionsBinding.manageMultipleFavorites.setOnClickListener {
            // Replaces the general dismiss listener set below. On this path, closing the dialog
            // opens the folder picker instead of setting the click suppression and restoring guide
            // focus.
            dialog.setOnDismissListener {
                channelActionsDialog = null
                // Open the folder picker once this dialog has closed.
                binding.guide.post { showFavoriteFoldersDialog(stream) }
            }
            dialog.dismiss()
        }
        actionsBinding.addToMultiview.setOnClickListener {
            BillingManager.requireProOrPrompt(this@GuideActivity, "Multiview") {
                val intent = Intent(this@GuideActivity, MultiviewActivity::class.java)
                    .putExtra("extra_stream_id", stream.stream_id)
                dialog.dismiss()
                startActivity(intent)
            }
        }
        // Inline "Manage Favorites" entry, shown for favorites inside the
        // Favorites folder.
        actionsBinding.moveUp.setOnClickListener {
            dialog.dismiss()
            openManageFavorites()
        }
        // Move the channel down in the favorites order, then restore guide
        // focus once the dialog has closed.
        actionsBinding.moveDown.setOnClickListener {
            val restore = captureGuideFocus(stream.stream_id)
            FavoriteOrderStore.moveDown(this, stream.stream_id, FavoritesStore.ids(this))
            applyCategory(restoreFocus = false)

            // This path also replaces the general dismiss listener: focus goes back to the row
            // captured after the move rather than the one captured when the dialog opened.
            dialog.setOnDismissListener {
                channelActionsDialog = null
                restoreGuideFocusAfterDialog(restore)
            }
            dialog.dismiss()
        }
        // Hiding channels or groups is gated under "Manage Channels".
        actionsBinding.hideChannel.setOnClickListener {
            // The dialog closes before the Pro check, so a declined prompt still leaves the dialog
            // closed.
            dialog.dismiss()
            BillingManager.requireProOrPrompt(this@GuideActivity, "Manage Channels") {
                HiddenChannelsStore.setHidden(this@GuideActivity, stream.stream_id, stream.name, true)
                Toast.makeText(this@GuideActivity, "Channel hidden — unhide from Menu → Manage Channels", Toast.LENGTH_SHORT).show()
                refreshAfterHideChange()
            }
        }
        actionsBinding.hideGroup.setOnClickListener {
            dialog.dismiss()
            if (stream.category_id.isBlank()) return@setOnClickListener
            BillingManager.requireProOrPrompt(this@GuideActivity, "Manage Channels") {
                // Raw category name; falls back to "" if the provider list
                // doesn't contain the group.
                val name = providerCategories.firstOrNull { it.category_id == stream.category_id }?.category_name ?: ""
                HiddenGroupsStore.setHidden(this@GuideActivity, stream.category_id, name, true)
                Toast.makeText(this@GuideActivity, "Group hidden — unhide from Menu → Manage Channels", Toast.LENGTH_SHORT).show()
                refreshAfterHideChange()
            }
        }
        actionsBinding.cancel.setOnClickListener { dialog.dismiss() }
        dialog.setOnShowListener {
            Log.d("DinoFav", "dialog SHOWN t=${android.os.SystemClock.uptimeMillis()}")
            // Blocks row clicks for 900 ms after the dialog appears, covering any click still
            // arriving from the press that opened it.
            suppressChannelClickUntil = android.os.SystemClock.uptimeMillis() + 900L
            actionsBinding.addFavorite.requestFocus()
        }
        // Dialog-level key consumer for SELECT keys: repeated DOWNs of a held key
        // are swallowed, and an UP arrives without a fresh DOWN here (the long-press
        // that opened the dialog) is swallowed so it doesn't activate a button.
        var sawFreshDown = false
        dialog.setOnKeyListener { _, keyCode, event ->
            val isSelect =
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val actionLabel = when (event.action) {
                KeyEvent.ACTION_DOWN -> "DOWN"
                KeyEvent.ACTION_UP -> "UP"
                else -> "action=${event.action}"
            }
            val consume = when {
                !isSelect -> false
                event.action == KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) {
                        sawFreshDown = true
                        false
                    } else {
                        true
                    }
                }
                // For example, the long press that opened the dialog releases with sawFreshDown
                // still false and is swallowed. A new press inside the dialog sets the flag on its
                // first DOWN, so its UP passes through and activates the focused button.
                event.action == KeyEvent.ACTION_UP -> !sawFreshDown
                else -> false
            }
            Log.d("DinoFav", "dialog KEY code=$keyCode ($actionLabel) repeat=${event.repeatCount} isSelect=$isSelect sawFreshDown=$sawFreshDown swallowed=$consume t=${android.os.SystemClock.uptimeMillis()}")
            consume
        }
        dialog.setOnDismissListener {
            Log.d("DinoFav", "dialog DISMISSED t=${android.os.SystemClock.uptimeMillis()}")
            channelActionsDialog = null
            // Swallow the next ~500ms of row activation so a still-held or
            // remote-repeating SELECT can't re-tap the row and spawn another
            // dialog.
            suppressChannelClickUntil = android.os.SystemClock.uptimeMillis() + 500L
            // The snapshot taken when the dialog opened is used, so focus returns to the
            // long-pressed row.
            restoreGuideFocusAfterDialog(dialogOpenFocus)
        }
        Log.d("DinoFav", "dialog.show() called t=${android.os.SystemClock.uptimeMillis()}")
        dialog.show()
    }

    /**
     * Folder rows keep provider order from allRows, unlike the flat Favorites category, which
     * follows the saved order.
     */
    private fun favoriteFolderRows(folder: String): List<GuideChannelUi> {
        val ids = FavoriteCollectionsStore.ids(this, folder)
        return allRows.filter { it.stream.stream_id in ids }
    }

    /**
     * Saving writes the membership of every folder, not only the changed ones. Adding the channel
     * to any folder also makes it a favorite if it was not one; removing it from all folders
     * leaves its favorite status alone.
     */
    private fun showFavoriteFoldersDialog(stream: LiveStream) {
        // Same Pro gate as the main Add/Remove button.
        BillingManager.requireProOrPrompt(this@GuideActivity, "Favorites") {
            val folders = FavoriteCollectionsStore.folders
            val selected = FavoriteCollectionsStore.foldersFor(this, stream.stream_id).toMutableSet()
            val labels = folders.toTypedArray()
            val checked = BooleanArray(folders.size) { index -> folders[index] in selected }
            AlertDialog.Builder(this)
                .setTitle("Favorite folders • ${stream.name}")
                .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                    val folder = folders[which]
                    if (isChecked) selected.add(folder) else selected.remove(folder)
                }
                .setPositiveButton("Save") { _, _ ->
                    folders.forEach { folder ->
                        FavoriteCollectionsStore.setMembership(this, folder, stream.stream_id, folder in selected)
                    }
                    if (selected.isNotEmpty() && !FavoritesStore.isFavorite(this, stream.stream_id)) {
                        FavoritesStore.toggle(this, stream.stream_id)
                    }
                    applyCategory(restoreFocus = false)
                    Toast.makeText(this@GuideActivity, "Favorite folders updated", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Plays the stored "last_channel_id" in full screen when "resume_last_channel" is on. It gives
     * up if the id is unset or the stream is not among the loaded rows, and returns whether
     * playback was started.
     */
    private fun maybeResumeLastChannel(): Boolean {
        if (resumeAttempted) return false
        resumeAttempted = true
        val prefs = getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("resume_last_channel", false)) return false
        // play writes this id every time a channel opens full screen.
        val streamId = prefs.getInt("last_channel_id", -1)
        if (streamId < 0) return false
        val stream = allRows.firstOrNull { it.stream.stream_id == streamId }?.stream ?: return false
        prepareForChildActivity()
        play(stream)
        return true
    }

    /** Tablet-only prompt to resume the continue-watching channel. A session
     *  flag keeps it from being asked again once it has been shown. */
    private fun maybeOfferContinueWatching() {
        if (!isTabletTouchUi()) return
        val entry = ContinueWatchingStore.get(this) ?: return
        val stream = allRows.firstOrNull { it.stream.stream_id == entry.streamId }?.stream ?: return
        val sessionPrefs = getSharedPreferences("continue_watching_session", Context.MODE_PRIVATE)
        // The flag is written before the dialog shows, so dismissing the dialog without choosing
        // still counts as prompted.
        if (sessionPrefs.getBoolean("prompted", false)) return
        sessionPrefs.edit().putBoolean("prompted", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Continue Watching")
            .setMessage("Resume ${stream.name} live?")
            .setPositiveButton("Resume Live") { _, _ -> play(stream) }
            .setNegativeButton("Start Fresh", null)
            .setNeutralButton("Clear") { _, _ ->
                ContinueWatchingStore.clear(this)
            }
            .show()
    }

    /**
     * Inside Favorites, every loaded channel is listed so new favorites can be added. Elsewhere
     * only the category's visible rows are listed. Saving replaces the whole favorites set with
     * the checked ids; favorites outside the listed rows stay, because the set starts from all
     * stored favorites.
     */
    private fun showMultipleFavoritesDialog(preferredStreamId: Int) {
        val rows = if (selectedCategoryId == "__favorites__") allRows else visibleRows
        if (rows.isEmpty()) {
            Toast.makeText(this, "There are no channels to select.", Toast.LENGTH_SHORT).show()
            return
        }
        val selected = FavoritesStore.ids(this).toMutableSet()
        val labels = rows.mapIndexed { index, row -> "${index + 1}. ${row.stream.name}" }.toTypedArray()
        val checked = BooleanArray(rows.size) { index -> rows[index].stream.stream_id in selected }
        val focusSnapshot = captureGuideFocus(preferredStreamId)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Manage Multiple Favorites")
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                val streamId = rows[which].stream.stream_id
                if (isChecked) selected.add(streamId) else selected.remove(streamId)
            }
            .setPositiveButton("Save") { _, _ ->
                FavoritesStore.setIds(this, selected)
                FavoriteOrderStore.normalize(this, selected)
                // Rebuild the rows without refocusing; guide focus is restored
                // shortly after the dialog has closed.
                applyCategory(restoreFocus = false)
                guideAdapter.notifyDataSetChanged()
                binding.guide.postDelayed(
                    { restoreGuideFocusAfterDialog(focusSnapshot) },
                    180L
                )
                Toast.makeText(this, "Favorites updated", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            positive.text = "Save"
            negative.text = "Cancel"
            positive.isFocusable = true
            negative.isFocusable = true
            applyDialogButtonTheme(positive)
            applyDialogButtonTheme(negative)
        }
        // First Back leaves list navigation and focuses a real dialog button
        // so the next Back/Center reaches Save or Cancel.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // If a button already has focus, Back is passed on and closes the dialog. Otherwise
            // the first Back moves focus to Save.
            if (positive.hasFocus() || negative.hasFocus()) false else {
                positive.requestFocus()
                true
            }
        }
        dialog.show()
    }

    /**
     * A tap on the channel the shared player is already playing opens it full screen. Any other
     * tap starts its preview and fills the header. Clicks within the suppression window are
     * ignored.
     */
    private fun handleChannelClick(stream: LiveStream) {
        if (SystemClock.uptimeMillis() < suppressChannelClickUntil) {
            return
        }
        if (PlayerSession.currentStreamId == stream.stream_id && previewPlayer?.currentMediaItem != null) {
            // The shared full-screen player is still live for the requested channel, so take the user there.
            returningFromFullScreen = true
            binding.guidePreview.player = null
            play(stream)
        } else {
            // First tap previews and shows the selected channel/program.
            startPreview(stream)
            showChannelOnly(stream)
        }
    }
    /**
     * Detaches and pauses the preview before another screen takes over, and clears
     * returningFromFullScreen so onStop may pause the player normally.
     */
    private fun prepareForChildActivity() {
        returningFromFullScreen = false
        binding.guidePreview.player = null
        previewPlayer?.pause()
        previewPlayer = null
        setPreviewKeepAwake(false)
    }
    /**
     * Sets the view flag and the window flag together, so the screen stays on while the preview
     * plays and may sleep when it stops.
     */
    private fun setPreviewKeepAwake(enabled: Boolean) {
        binding.guidePreview.keepScreenOn = enabled
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Lists every PlaybackMode with the current one preselected. Picking one stores it, rebuilds
     * the preview player with the new tuning, and closes the dialog and the drawer.
     */
    private fun showPlaybackModeDialog() {
        val modes = PlaybackMode.entries.toTypedArray()
        val labels = modes.map {
            when (it) {
                PlaybackMode.FAST -> "Fast — quick startup with safer sync buffering"
                PlaybackMode.BALANCED -> "Balanced — recommended for long playback"
                PlaybackMode.STABLE -> "Stable — strongest buffering and sync protection"
            }
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Playback Mode")
            .setSingleChoiceItems(labels, modes.indexOf(PlaybackTuning.getMode(this))) { dialog, which ->
                val selectedMode = modes[which]
                PlaybackTuning.setMode(this, selectedMode)
                rebuildPreviewPlayer()
                Toast.makeText(
                    this,
                    "${selectedMode.displayName} playback mode enabled",
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()
                closeDrawer()
                awaitingExitConfirmation = false
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Remembers the tuned stream, releases the shared player, gets a fresh one from PlayerSession,
     * and starts that stream's preview again if it is still among the loaded rows.
     */
    private fun rebuildPreviewPlayer() {
        val selectedStreamId = PlayerSession.currentStreamId
        // Release the shared player, then drop our local cache so the
        // next preview rebuilds with current tuning.
        binding.guidePreview.player = null
        previewPlayer = null
        previewListenerPlayer = null
        PlayerSession.release()
        ensurePreviewPlayer()
        if (selectedStreamId != null) {
            allRows.firstOrNull { it.stream.stream_id == selectedStreamId }?.stream?.let { startPreview(it) }
        }
    }

    /**
     * Fills the header for a focused channel: its current program if the row already has one,
     * otherwise the channel name and a placeholder. M3U sessions then also look up the current
     * program from the stored XMLTV data in the background.
     */
    private fun showChannelOnly(stream: LiveStream) {
        val generation = ++headerFocusGeneration
        val now = System.currentTimeMillis()
        // Show the current program immediately when available.
        val nowProgram = allRows
            .firstOrNull { it.stream.stream_id == stream.stream_id }
            ?.programs
            ?.firstOrNull { program ->
                val start = EpgUtils.parseDate(program.start)?.time ?: Long.MAX_VALUE
                val end = EpgUtils.parseDate(program.end)?.time ?: Long.MIN_VALUE
                now in start until end
            }

        if (nowProgram != null) {
            showProgram(stream, nowProgram)
        } else {
            binding.selectedProgramTitle.text = stream.name
            binding.selectedProgramTime.text = "Now playing"
            binding.selectedProgram.text = "No program description is available for this channel."
        }

        // M3U needs its separate XMLTV file.
        if (Session.type(this) == "m3u") {
            lifecycleScope.launch {
                // Checked again after the IO lookup: if focus moved to another channel meanwhile,
                // the newer call owns the header.
                if (generation != headerFocusGeneration) return@launch

                // Runs on Dispatchers.IO so file parsing doesn't stutter UI focus.
                val program = withContext(Dispatchers.IO) {
                    // Today's date as yyyyMMdd selects the stored listings. If no program is on
                    // now, the first stored program is shown instead.
                    val today = android.text.format.DateFormat.format("yyyyMMdd", java.util.Date()).toString()
                    val rows = EpgCache.loadXmltvEpg(this@GuideActivity, stream.stream_id, today)
                    rows.firstOrNull { row ->
                        val start = EpgUtils.parseDate(row.start)?.time ?: Long.MAX_VALUE
                        val end = EpgUtils.parseDate(row.end)?.time ?: Long.MIN_VALUE
                        System.currentTimeMillis() in start until end
                    } ?: rows.firstOrNull()
                }

                if (program != null && generation == headerFocusGeneration) {
                    showProgram(stream, program)
                }
            }
        }
    }

    fun showProgram(stream: LiveStream, program: EpgEntry) {
        binding.selectedProgramTitle.text = EpgUtils.cleanText(program.title).ifBlank { "No guide information" }
        binding.selectedProgramTime.text =
            "${EpgUtils.formatTime(this, program.start)} – ${EpgUtils.formatTime(this, program.end)}  •  ${stream.name}"
        binding.selectedProgram.text =
            EpgUtils.cleanText(program.description).ifBlank { "No description available." }
    }

    /**
     * Starts the shared player on a channel for the preview pane. A parental-blocked channel stops
     * the preview and asks for the PIN first; a channel without a stream URL shows "Channel
     * unavailable".
     */
    private fun startPreview(stream: LiveStream) {

        // Respect parental controls. A locked channel must not preview.
        if (ParentalControls.isChannelBlocked(this, stream)) {
            activePreviewStreamId = null
            lastPreviewStreamId = null
            previewPlayer?.playWhenReady = false
            binding.guidePreview.player = null
            binding.previewLoading.visibility = View.GONE
            binding.previewStatus.text = "🔒 Locked — press OK to unlock"
            binding.previewStatus.visibility = View.VISIBLE
            // After a correct PIN, the session is unlocked and the preview starts again from the
            // top, now past the block check.
            PinDialogs.promptForPin(this, "Unlock \"${stream.name}\"") { ParentalControls.unlockSession(); startPreview(stream) }
            return
        }

        val streamUrl = streamUrlOrNull(stream.stream_id)
        if (streamUrl == null) {
            Log.w(
                "DinoPlayback",
                "Preview skipped: missing stream URL; id=${stream.stream_id}, name=${stream.name}"
            )
            activePreviewStreamId = null
            lastPreviewStreamId = null
            binding.previewLoading.visibility = View.GONE
            binding.previewStatus.text = "Channel unavailable"
            binding.previewStatus.visibility = View.VISIBLE
            Toast.makeText(
                this,
                "Channel unavailable",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        ensurePreviewPlayer()
        activePreviewStreamId = stream.stream_id
        lastPreviewStreamId = stream.stream_id
        binding.previewStatus.visibility = View.GONE
        binding.previewLoading.visibility = View.VISIBLE
        binding.guidePreview.player = previewPlayer

        // PlayerSession.tune returns the player to use, and previewPlayer is replaced with it.
        previewPlayer = PlayerSession.tune(this, stream.stream_id, streamUrl)
        previewPlayer?.let { updatePreviewLoadingState(it) }
    }

    /**
     * The spinner shows only while buffering and not playing. For example, STATE_BUFFERING with
     * isPlaying false shows it; READY or playing also hides the status text.
     */
    private fun updatePreviewLoadingState(player: Player) {
        val showLoading =
            player.playbackState == Player.STATE_BUFFERING && !player.isPlaying
        binding.previewLoading.visibility = if (showLoading) View.VISIBLE else View.GONE

        if (player.isPlaying || player.playbackState == Player.STATE_READY) {
            binding.previewStatus.visibility = View.GONE
        }
    }

    /**
     * Points previewPlayer at the shared player and binds it to the preview view. The state
     * listener is attached once per player instance, and removed from the previous instance first,
     * so callbacks are never doubled.
     */
    private fun ensurePreviewPlayer() {
        previewPlayer = PlayerSession.get(this)
        if (binding.guidePreview.player !== previewPlayer) {
            binding.guidePreview.player = previewPlayer
        }
        binding.guidePreview.useController = false
        binding.guidePreview.keepScreenOn = true
        if (previewListenerPlayer !== previewPlayer) {
            previewPlayer?.let { player ->
                previewListener?.let { previewListenerPlayer?.removeListener(it) }
                previewListenerPlayer = player
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                binding.previewLoading.visibility = View.GONE
                                binding.previewStatus.visibility = View.GONE
                                // When ready, the screen stays awake only if playback is
                                // requested, so a paused but ready preview lets the screen sleep.
                                setPreviewKeepAwake(player.playWhenReady)
                            }

                            Player.STATE_BUFFERING -> {
                                binding.previewLoading.visibility = View.VISIBLE
                                binding.previewStatus.visibility = View.GONE
                                setPreviewKeepAwake(true)
                            }

                            Player.STATE_IDLE -> {
                                binding.previewLoading.visibility = View.GONE
                                setPreviewKeepAwake(false)
                            }

                            Player.STATE_ENDED -> {
                                binding.previewLoading.visibility = View.GONE
                                setPreviewKeepAwake(false)
                            }
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        setPreviewKeepAwake(isPlaying)
                        if (isPlaying) {
                            binding.previewLoading.visibility = View.GONE
                            binding.previewStatus.visibility = View.GONE
                        }
                    }

                    override fun onRenderedFirstFrame() {
                        binding.previewLoading.visibility = View.GONE
                        binding.previewStatus.visibility = View.GONE
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        binding.previewLoading.visibility = View.GONE
                        binding.previewStatus.text = if (isTabletTouchUi()) {
                            "Preview could not load. Tap the channel to retry."
                        } else {
                            "Preview could not load. Press OK again to retry."
                        }
                        binding.previewStatus.visibility = View.VISIBLE
                        // Clearing the preview id lets the next tap on the same channel start a
                        // new preview.
                        lastPreviewStreamId = null
                        setPreviewKeepAwake(false)
                    }
                }.also { previewListener = it })
            }
        }
        previewPlayer?.let { updatePreviewLoadingState(it) }
    }

    /**
     * Brings the shared player back into the preview after full screen without tuning again. It
     * rebinds the view, resumes playback, and posts a second rebind for the next frame while the
     * activity is still resumed.
     */
    private fun resumePreviewAfterFullScreen() {
        val streamId = PlayerSession.currentStreamId ?: return
        activePreviewStreamId = streamId
        ensurePreviewPlayer()
        val shared = PlayerSession.get(this)
        previewPlayer = shared
        binding.guidePreview.player = null
        binding.guidePreview.player = shared
        binding.previewLoading.visibility = View.VISIBLE
        binding.previewStatus.visibility = View.GONE
        shared.playWhenReady = true
        if (shared.playbackState == Player.STATE_IDLE) {
            shared.prepare()
        }
        shared.play()
        // Re-bind the preview after one frame.
        binding.guidePreview.removeCallbacks(previewResumeRunnable)
        previewResumeRunnable = Runnable {
            // Only rebind if the activity is still resumed.
            val stillResumed = !isFinishing &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            Log.w("GuideActivity", "resumePreviewAfterFullScreen resumeRunnable FIRED: stillResumed=$stillResumed")
            if (stillResumed) {
                binding.guidePreview.player = shared
                shared.playWhenReady = true
                shared.play()
                updatePreviewLoadingState(shared)
            }
        }
        binding.guidePreview.post(previewResumeRunnable)
        updatePreviewLoadingState(shared)
        returningFromFullScreen = false
    }

    private fun streamUrlOrNull(streamId: Int): String? {
        return PlaylistRepository.streamUrlOrNull(this, streamId)
    }

    /**
     * Opens a channel full screen. It checks parental controls, records the channel as recent,
     * continue-watching and last channel, builds the channel queue, and starts PlayerActivity for
     * a result.
     */
    private fun play(stream: LiveStream) {
        if (ParentalControls.isChannelBlocked(this, stream)) {
            PinDialogs.promptForPin(this, "Unlock \"${stream.name}\"") {
                ParentalControls.unlockSession()
                play(stream)
            }
            return
        }
        RecentStore.add(this, stream.stream_id)
        ContinueWatchingStore.save(this, stream.stream_id, stream.name)
        getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .edit()
            .putInt("last_channel_id", stream.stream_id)
            .apply()
        val visibleStreams = visibleRows.map { it.stream }
        // The queue is the visible rows when they contain the channel, otherwise every loaded row,
        // so a channel opened from outside the current category is still in its queue.
        val activeQueue = visibleStreams.takeIf { queue -> queue.any { it.stream_id == stream.stream_id } }
            ?: allRows.map { it.stream }
        val idx = activeQueue.indexOfFirst { it.stream_id == stream.stream_id }.coerceAtLeast(0)
        val ids = activeQueue.map { it.stream_id }.toIntArray()
        val names = activeQueue.map { it.name }.toTypedArray()
        val icons = activeQueue.map { it.stream_icon }.toTypedArray()
        val categoryLabel = categories.firstOrNull { it.category_id == selectedCategoryId }
            ?.category_name
            ?.replace("\u2699", "")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "All Channels"
        val streamUrl = streamUrlOrNull(stream.stream_id)
        if (streamUrl == null) {
            Log.w(
                "DinoPlayback",
                "Fullscreen launch skipped: missing stream URL; id=${stream.stream_id}, name=${stream.name}"
            )
            Toast.makeText(this, "Channel unavailable", Toast.LENGTH_SHORT).show()
            return
        }
        PlayerChannelQueue.set(
            streamIds = ids,
            streamNames = names,
            streamIcons = icons,
            currentIndex = idx,
            categoryLabel = categoryLabel
        )
        // Launched through fullScreenLauncher, so the channel showing when PlayerActivity closes
        // can be taken back into the preview.
        fullScreenLauncher.launch(
            Intent(this, PlayerActivity::class.java)
                .putExtra("name", stream.name)
                .putExtra("url", streamUrl)
                .putExtra("current_index", idx)
                .putExtra("category_label", categoryLabel)
        )
    }

    /**
     * Where a row sat before a dialog opened: its stream, its adapter index, and the row's top
     * offset in pixels.
     */
    private data class GuideFocusSnapshot(
        val streamId: Int,
        val previousIndex: Int,
        val topOffset: Int
    )

    private fun restoreSavedGuideState() {
        /**
         * Read once in onCreate. A stored stream id of 0 or −1 becomes null, and negative
         * positions are raised to 0.
         */
        selectedCategoryId = guideStatePrefs.getString("selected_category_id", "__all__") ?: "__all__"
        pendingRestoreStreamId = guideStatePrefs.getInt("selected_stream_id", -1).takeIf { it > 0 }
        pendingRestoreRowPosition = guideStatePrefs.getInt("row_position", 0).coerceAtLeast(0)
        pendingRestoreRowOffset = guideStatePrefs.getInt("row_offset", 0)
        pendingRestoreTimelineX = guideStatePrefs.getInt("timeline_x", 0).coerceAtLeast(0)
    }

    /**
     * Records the category, the remembered stream, the first visible row with its pixel offset,
     * and the timeline scroll, so the next launch can return to the same place. Does nothing if
     * called before the layout was inflated.
     */
    private fun saveGuideState() {
        if (!::binding.isInitialized) return
        val layoutManager = binding.guide.layoutManager as? LinearLayoutManager
        val firstVisible = layoutManager?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: 0
        val firstView = layoutManager?.findViewByPosition(firstVisible)
        val offset = firstView?.top ?: 0
        // The previewed stream wins over the first visible row. With neither, −1 is stored, which
        // restoreSavedGuideState reads as no stream.
        val selectedId = activePreviewStreamId
            ?: visibleRows.getOrNull(firstVisible)?.stream?.stream_id
            ?: -1
        guideStatePrefs
            .edit()
            .putString("selected_category_id", selectedCategoryId)
            .putInt("selected_stream_id", selectedId)
            .putInt("row_position", firstVisible)
            .putInt("row_offset", offset)
            .putInt("timeline_x", binding.timelineScroll.scrollX)
            .apply()
    }

    /**
     * Releases the shared player and restarts in the guide class that matches the device profile.
     * The flag makes repeated calls, from onResume and the settings result, switch only once.
     */
    private fun routeToSelectedGuide() {
        if (deviceModeSwitchInProgress) return
        deviceModeSwitchInProgress = true

        if (::binding.isInitialized) {
            binding.guidePreview.player = null
        }
        previewPlayer = null
        PlayerSession.release()
        // Posted so the restart runs after the current lifecycle callback has returned.
        window.decorView.post {
            DeviceProfile.restartInCorrectGuide(this)
        }
    }

    override fun onResume() {
        super.onResume()
        val appliedTheme = appliedThemeId
        // A theme changed on another screen cannot be applied to views already inflated, so the
        // activity is recreated.
        if (appliedTheme != null && appliedTheme != ThemeManager.current(this)) {
            recreate()
            return
        }
        if (!DeviceProfile.isCorrectGuideActivity(this)) {
            routeToSelectedGuide()
            return
        }
        if (::guideAdapter.isInitialized) {
            applyGuideFontSize()
        }
        scheduleEpgAutoRefresh()
        // The auto-refresh is cancelled while stopped; refresh now if the guide is older than 4 hours.
        val age = lastGuideRefreshAgeMs()
        // Only when EPG loading is on, so a stale timestamp cannot start a guide download while
        // channels are still loading.
        if (age != null && epgEnabled && age > EPG_REFRESH_AGE_MS) {
            refreshEpgOnly()
        }
    }

    override fun onStop() {
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        saveGuideState()
        // Saved here so a return to the guide in the same process, through onNewIntent or a new
        // instance, can restore without reloading.
        saveSessionCache()
        Log.w("GuideActivity", "onStop: returningFromFullScreen=$returningFromFullScreen deviceModeSwitchInProgress=$deviceModeSwitchInProgress hadPendingResumeRunnable=${previewResumeRunnable != null}")
        // Cancel the posted resume runnable.
        binding.guidePreview.removeCallbacks(previewResumeRunnable)
        previewResumeRunnable = null
        // Only pause the preview when not returning from fullscreen and not switching device modes.
        if (!returningFromFullScreen && !deviceModeSwitchInProgress) {
            previewPlayer?.pause()
            Log.w("GuideActivity", "onStop: paused previewPlayer")
        } else {
            Log.w("GuideActivity", "onStop: did NOT pause (condition excluded it)")
        }
        super.onStop()
    }

    private fun saveSessionCache() {
        // Nothing is saved before any channels have loaded, so an empty snapshot never replaces a
        // useful one.
        if (loadedStreams.isEmpty()) return
        // Capture a copy of the EPG cache so later in-memory changes don't alter the saved snapshot.
        GuideSessionCache.save(
            scope = guideSessionScope(),
            streams = loadedStreams,
            categories = categories,
            providerCategories = providerCategories,
            epg = java.util.HashMap(epgCache),
            epgEnabled = epgEnabled
        )
    }

    /**
     * Stops both timers and the keep-awake flag and detaches the listener and view from the shared
     * player. The player itself is not released here, since PlayerSession owns it.
     */
    override fun onDestroy() {
        guideClockHandler.removeCallbacks(guideClockRunnable)
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        setPreviewKeepAwake(false)
        previewListener?.let { previewListenerPlayer?.removeListener(it) }
        previewListener = null
        previewListenerPlayer = null
        binding.guidePreview.player = null
        previewPlayer = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only memory pressure drops the caches: TRIM_MEMORY_RUNNING_LOW up to RUNNING_CRITICAL, or
        // TRIM_MEMORY_MODERATE and above. UI hidden and background keep what onStop saved.
        if (level in ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW..ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE
        ) {
            GuideSessionCache.clear()
            // Also drop the global-search catalog.
            GlobalSearchRepository.invalidate()
        }
    }
}
