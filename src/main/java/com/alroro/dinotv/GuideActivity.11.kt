package com.alroro.dinotv

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import com.alroro.dinotv.databinding.ActivityGuideBinding

open class GuideActivity : AppCompatActivity() {

    private lateinit var fullScreenLauncher: ActivityResultLauncher<Intent>
    private var previewPlayer: ExoPlayer? = null
    private var activePreviewStreamId: Int? = null
    private var returningFromFullScreen = false
    private lateinit var binding: ActivityGuideBinding
    private var previewResumeRunnable: Runnable? = null

    private fun resumePreviewAfterFullScreen() {
        val streamId = PlayerSession.currentStreamId ?: return
        activePreviewStreamId = streamId
        ensurePreviewPlayer()
        val shared = PlayerSession.get(this)
        previewPlayer = shared
        // Media3's PlayerView ignores setting the player it already holds, so clearing it first
        // forces the view to attach again to the shared player.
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
        val activity = this
        previewResumeRunnable = Runnable {
            // Only rebind if the activity is still resumed.
            val stillResumed = !activity.isFinishing &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            Log.w("GuideActivity", "resumePreviewAfterFullScreen resumeRunnable FIRED: stillResumed=$stillResumed")
            if (stillResumed) {
                val syncedPlayer: Player = shared
                activity.binding.guidePreview.player = syncedPlayer
                shared.playWhenReady = true
                shared.play()
                activity.updatePreviewLoadingState(syncedPlayer)
            }
        }
        binding.guidePreview.post(previewResumeRunnable)
        updatePreviewLoadingState(shared)
        // Cleared here, so onStop pauses the preview again on the next normal stop.
        returningFromFullScreen = false
    }


    val epgCache = java.util.HashMap<Int, List<EpgEntry>>()

    companion object {
        // 4 h × 60 × 60 × 1000 = 14,400,000 ms.
        private const val EPG_REFRESH_AGE_MS = 4 * 60 * 60 * 1000L
    }

    private var allRows: List<GuideChannelUi> = emptyList()
    private var visibleRows: List<GuideChannelUi> = emptyList()
    private var loadedStreams: List<LiveStream> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    private var providerCategories: List<LiveCategory> = emptyList()
    private var selectedCategoryId: String? = null
    private lateinit var guideAdapter: GuideAdapter
    private var epgEnabled = true
    private lateinit var guideClockHandler: Handler
    private lateinit var guideClockRunnable: Runnable
    private lateinit var epgAutoRefreshHandler: Handler
    private lateinit var epgAutoRefreshRunnable: Runnable
    private var pendingRestoreStreamId: Int? = null
    private var pendingRestoreRowPosition: Int = 0
    private var pendingRestoreRowOffset: Int = 0
    private var pendingRestoreTimelineX: Int = 0
    private var appliedThemeId: String? = null

    private fun streamUrlOrNull(streamId: Int): String? {
        return PlaylistRepository.streamUrlOrNull(this, streamId)
    }

    private fun play(stream: LiveStream) {
        if (ParentalControls.isChannelBlocked(this, stream)) {
            // On a correct PIN the session is unlocked and play runs again; this ends only if
            // isChannelBlocked then returns false.
            PinDialogs.promptForPin(this, "Unlock \"${stream.name}\"") {
                ParentalControls.unlockSession()
                play(stream)
            }
            return
        }
        // History and last_channel_id are written before the URL check, so a channel with no URL
        // is still recorded.
        RecentStore.add(this, stream.stream_id)
        ContinueWatchingStore.save(this, stream.stream_id, stream.name)
        getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .edit()
            .putInt("last_channel_id", stream.stream_id)
            .apply()
        val visibleStreams = visibleRows.map { it.stream }
        // Next and previous in fullscreen follow the filtered list when it holds this channel;
        // otherwise they fall back to every row.
        val activeQueue = visibleStreams.takeIf { queue -> queue.any { it.stream_id == stream.stream_id } }
            ?: allRows.map { it.stream }
        // A channel in neither list gives -1, which becomes 0 so the player starts at the head of
        // the queue.
        val idx = activeQueue.indexOfFirst { it.stream_id == stream.stream_id }.coerceAtLeast(0)
        val ids = activeQueue.map { it.stream_id }.toIntArray()
        val names = activeQueue.map { it.name }.toTypedArray()
        val icons = activeQueue.map { it.stream_icon }.toTypedArray()
        // A selected id with no matching category, such as "__all__", or a name that is blank once
        // the gear sign is stripped, shows "All Channels".
        val collectionLabel = categories.firstOrNull { it.category_id == selectedCategoryId }
            ?.category_name
            ?.replace("\u2699", "")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "All Channels"
        val previewUrl = streamUrlOrNull(stream.stream_id)
        if (previewUrl == null) {
            Log.w(
                "DinoPlayback",
                "Fullscreen launch skipped: missing stream URL; id=${stream.stream_id}, name=${stream.name}"
            )
            Toast.makeText(this, "Channel unavailable", Toast.LENGTH_SHORT).show()
            return
        }
        // The queue is replaced only once a URL exists, so a failed launch leaves the previous
        // queue in place.
        PlayerChannelQueue.set(
            streamIds = ids,
            names = names,
            icons = icons,
            initialIndex = idx,
            collectionLabel = collectionLabel
        )
        fullScreenLauncher.launch(
            Intent(this, PlayerActivity::class.java)
                .putExtra("name", stream.name)
                .putExtra("url", previewUrl)
                .putExtra("current_index", idx)
                .putExtra("category_label", collectionLabel)
        )
    }

    private data class GuideFocusSnapshot(
        val streamId: Int,
        val previousIndex: Int,
        val topOffset: Int
    )

    private fun restoreSavedGuideState() {
        selectedCategoryId = getGuideStatePrefs().getString("selected_category_id", "__all__") ?: "__all__"
        pendingRestoreStreamId = getGuideStatePrefs().getInt("selected_stream_id", -1).takeIf { it > 0 }
        pendingRestoreRowPosition = getGuideStatePrefs().getInt("row_position", 0).coerceAtLeast(0)
        /**
         * Not coerced: the first visible row may sit partly above the top, giving a negative
         * offset.
         */
        pendingRestoreRowOffset = getGuideStatePrefs().getInt("row_offset", 0)
        pendingRestoreTimelineX = getGuideStatePrefs().getInt("timeline_x", 0).coerceAtLeast(0)
    }

    private fun saveGuideState() {
        if (!::binding.isInitialized) return
        val layoutManager = binding.guide.layoutManager as? LinearLayoutManager
        val firstVisible = layoutManager?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: 0
        val firstView = layoutManager?.findViewByPosition(firstVisible)
        val offset = firstView?.top ?: 0
        // Prefers the previewed channel, then the first visible row; -1 means none, which
        // restoreSavedGuideState drops through its positive-id check.
        val selectedId = activePreviewStreamId
            ?: visibleRows.getOrNull(firstVisible)?.stream?.stream_id
            ?: -1
        getGuideStatePrefs()
            .edit()
            .putString("selected_category_id", selectedCategoryId)
            .putInt("selected_stream_id", selectedId)
            .putInt("row_position", firstVisible)
            .putInt("row_offset", offset)
            .putInt("timeline_x", binding.timelineScroll.scrollX)
            .apply()
    }

    /**
     * Set while relaunching into the matching guide Activity, so the switch runs only once.
     */
    private var deviceModeSwitchInProgress = false

    private fun routeToSelectedGuide() {
        if (deviceModeSwitchInProgress) return
        // Set before any work, so a second onResume during the relaunch returns early.
        deviceModeSwitchInProgress = true

        if (::binding.isInitialized) {
            // The view lets go of the player before the shared session is released.
            binding.guidePreview.player = null
        }
        previewPlayer = null
        PlayerSession.release()
        val activity = this
        // Posted so the restart runs after the current onResume has returned.
        window.decorView.post {
            DeviceProfile.restartInCorrectGuide(activity)
        }
    }

    override fun onResume() {
        super.onResume()
        val appliedTheme = appliedThemeId
        // The theme changed while this screen was away; rebuild so it takes effect.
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
        // A null age means no refresh time is stored, so nothing is refreshed here.
        if (age != null && epgEnabled && age > EPG_REFRESH_AGE_MS) {
            refreshEpgOnly()
        }
    }

    override fun onStop() {
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        saveGuideState()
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
        // With no streams loaded, nothing is saved.
        if (loadedStreams.isEmpty()) return
        // Capture a copy of the EPG cache so later in-memory changes don't alter the saved snapshot.
        GuideSessionCache.save(
            scopeKey = guideSessionScope(),
            streams = loadedStreams,
            categories = categories,
            providerCategories = providerCategories,
            epgCache = java.util.HashMap(epgCache),
            epgEnabled = epgEnabled
        )
    }

    override fun onDestroy() {
        guideClockHandler.removeCallbacks(guideClockRunnable)
        epgAutoRefreshHandler.removeCallbacks(epgAutoRefreshRunnable)
        // The player is only detached and dropped here; it is released only through
        // PlayerSession.release().
        setPreviewKeepAwake(false)
        binding.guidePreview.player = null
        previewPlayer = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_RUNNING_LOW is 10 and TRIM_MEMORY_UI_HIDDEN is 20, so this also runs
        // whenever the guide leaves the screen, not only under memory pressure.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            GuideSessionCache.clear()
            // Also drop the global-search catalog.
            GlobalSearchRepository.invalidate()
        }
    }

}
