package com.alroro.dinotv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 2 of 11 of the class GuideActivity. This part covers activity setup,
// guide and category list wiring, drawer and menu actions, and reloading or rolling the guide window.
// Members used here and declared in other parts:
//   private fun isTabletTouchUi(): Boolean
//   private fun applyGuideFontSize()
//   private fun updateCurrentTimeLine()
//   private fun buildTimeline()
//   private fun refreshPlaylistAndEpg(showMessage: Boolean)
//   private fun restoreFromSessionCache()
//   private fun syncTimelineToProgram(program: EpgEntry)
//   fun loadEpgForVisibleWindow()
//   private fun applyCategory(restoreFocus: Boolean = false)
//   private fun closeDrawer(z: Boolean = false)
//   private fun closeAllDrawers(z: Boolean = false)
//   private fun openCurrentPreviewFullScreen(): Boolean
//   private fun openManageChannels()
//   private fun showChannelActions(stream: LiveStream)
//   private fun handleChannelClick(stream: LiveStream)
//   private fun prepareForChildActivity()
//   private fun showChannelOnly(stream: LiveStream)
//   fun showProgram(stream: LiveStream, program: EpgEntry)
//   private fun ensurePreviewPlayer()
//   private fun restoreSavedGuideState()
class GuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGuideBinding
    
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var guideAdapter: GuideAdapter

    private var allRows: List<GuideChannelUi> = emptyList()
    private var selectedCategoryId: String? = null
    private var guideStartMs: Long = GuideTimeScale.floorToGuideStartMs()

    private var appliedThemeId: String? = null
    private var awaitingExitConfirmation = false
    private var suppressChannelClickUntil = 0L
    /**
     * Registered as a property initializer because registration must happen before the activity is
     * started; the result is ignored.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val guideClockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 60 s on the main looper, so the window roll check and the now-line
     * update run once a minute for as long as it stays posted.
     */
    private val guideClockRunnable = object : Runnable {
        override fun run() {
            rollGuideWindowIfNeeded()
            updateCurrentTimeLine()
            guideClockHandler.postDelayed(this, 60_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be applied before the layout is inflated, or the views pick up the old
        // theme.
        ThemeManager.apply(this)
        appliedThemeId = ThemeManager.current(this)
        binding = ActivityGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs before the adapter is built, because the adapter is given guideStartMs as its
        // window start.
        restoreSavedGuideState()

        ApiClient.initialize(applicationContext)
        ensurePreviewPlayer()

        guideAdapter = GuideAdapter(
            channels = emptyList(),
            windowStartMs = guideStartMs,
            onChannelClick = { handleChannelClick(it) },
            onProgramClick = { channel, program ->
                showProgram(channel, program)
            },
            onTimelineRequested = { syncTimelineToProgram(it) },
            onLiveNowRequested = {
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
        // Focus stays on the same item across layout passes, and no item animations run while rows
        // change.
        binding.guide.setPreserveFocusAfterLayout(true)
        binding.guide.itemAnimator = null
        binding.guide.setItemViewCacheSize(8)
        binding.guide.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Fetch listings only once the rows stop moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) loadEpgForVisibleWindow()
            }
        })
        // Content changes don't resize the list itself, so RecyclerView can skip re-measuring it.
        binding.guide.setHasFixedSize(true)
        binding.timelineScroll.viewTreeObserver.addOnScrollChangedListener {
            updateCurrentTimeLine()
        }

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
                    // Redraw every category row after the session unlock, not only the tapped one.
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
                openManageChannels()
            }
        }
        binding.menuMovies.setOnClickListener {
            closeAllDrawers()
            BillingManager.requireProOrPrompt(this, "VOD") {
                prepareForChildActivity()
                startActivity(VodCatalogActivity.intent(this, showsMode = false))
            }
        }
        binding.menuTvShows.setOnClickListener {
            closeAllDrawers()
            BillingManager.requireProOrPrompt(this, "VOD") {
                prepareForChildActivity()
                startActivity(VodCatalogActivity.intent(this, showsMode = true))
            }
        }

        // Xtream-only shortcuts — they're hidden for other provider types.
        val isXtream = Session.type(this) == "xtream"
        binding.menuMovies.visibility = if (isXtream) android.view.View.VISIBLE else android.view.View.GONE
        binding.menuTvShows.visibility = if (isXtream) android.view.View.VISIBLE else android.view.View.GONE

        applyGuideFontSize()
        buildTimeline()
        configureTabletTouchUi()
        loadGuideDataOrRestore()
        // The first run happens right away, then the runnable schedules itself every minute.
        guideClockHandler.post(guideClockRunnable)
    }

    private fun guideSessionScope(): String {
        val active = ProviderProfileStore.activeId(this).trim()
        // Leading and trailing whitespace is trimmed, so a blank profile id falls back to the
        // session type as the scope.
        return active.ifBlank { Session.type(this) }
    }

    /** Restore the guide from the in-process session cache when available,
     *  avoiding a full provider reload; otherwise refresh playlist and EPG. */
    private fun loadGuideDataOrRestore() {
        // The cache is checked against the current provider scope, so switching provider misses it
        // and forces a full refresh.
        if (GuideSessionCache.isWarmFor(guideSessionScope())) {
            android.util.Log.w("GuideRefresh", "restoring from session cache (no reload)")
            restoreFromSessionCache()
        } else {
            refreshPlaylistAndEpg(showMessage = false)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later getIntent() calls see this one rather than the launch
        // intent.
        setIntent(intent)
        android.util.Log.w("GuideRefresh", "onNewIntent: provider scope=${guideSessionScope()}")
        loadGuideDataOrRestore()
    }

    private fun configureTabletTouchUi() {
        if (!isTabletTouchUi()) return

        binding.previewContainer.isClickable = true
        binding.previewContainer.isFocusable = true
        binding.previewContainer.setOnClickListener {
            if (!openCurrentPreviewFullScreen()) {
                Toast.makeText(this, "Tap a channel to start preview", Toast.LENGTH_SHORT).show()
            }
        }
        // Tapping the guide background closes the category drawer.
        binding.guideRoot.setOnClickListener {
            // Only acts while the drawer is shown; taps at other times do nothing.
            if (binding.categoryDrawer.visibility == android.view.View.VISIBLE) closeDrawer()
        }
    }

    private fun rollGuideWindowIfNeeded() {
        val nowStart = GuideTimeScale.roundedHalfHourStart()
        // The window only moves forward; a rounded start at or before the current one leaves
        // everything as is.
        if (nowStart <= guideStartMs) return
        guideStartMs = nowStart
        buildTimeline()
        // The adapter gets the new start at once, before the rows are rebuilt.
        guideAdapter.updateGuideStart(nowStart)
        // Snapshot the rows so the background rebuild reads a fixed list even if allRows is
        // replaced while it runs.
        val rowsSnapshot = allRows
        // The rebuilt rows span 8 hours from the new start: 8 * 60 * 60 * 1000 = 28,800,000 ms.
        val windowEnd = nowStart + 8 * 60 * 60 * 1000L
        lifecycleScope.launch {
            // Rebuild the rows off the main thread.
            val rebuilt = withContext(Dispatchers.Default) {
                rebuildGuideRows(rowsSnapshot, this@GuideActivity, windowEnd, nowStart)
            }
            // The window may have rolled again before this finished.
            if (guideStartMs != nowStart) return@launch
            allRows = rebuilt
            applyCategory(restoreFocus = false)
            // The new window begins at nowStart, so the timeline scrolls back to its left edge to
            // match the rebuilt rows.
            binding.timelineScroll.scrollTo(0, 0)
        }
    }

}
