package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.Collections
import java.util.HashMap

class MobileGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMobileGuideBinding
    private lateinit var adapter: MobileGuideAdapter
    private var mobileMiniGuideAdapter: MiniGuideAdapter? = null
    private var allRows = listOf<MobileChannelUi>()
    private var visibleRows = listOf<MobileChannelUi>()
    private var categories = listOf<LiveCategory>()
    private var selectedCategoryId = "__all__"
    private var searchText = ""
    private lateinit var manageChannelsLauncher: ActivityResultLauncher<Intent>
    private val epgPending = Collections.synchronizedMap(HashMap<Int, List<EpgEntry>>())
    private var epgPublishScheduled = false
    private val epgSemaphore = Semaphore(10)
    private lateinit var epgPublishRunnable: Runnable

    private fun fetchEpgForRow(stream: com.alroro.dinotv.LiveStream) {
        lifecycleScope.launch {
            // At most 10 EPG fetches run at once; further rows wait here for a permit.
            epgSemaphore.acquire()
            val entries = try {
                // Any failure in the fetch or mapping yields an empty list instead of throwing.
                runCatching {
                    val response = PlaylistRepository.epg(this@MobileGuideActivity, stream.stream_id, 12)
                    response.epg_listings.mapNotNull { it.toEpgEntry() }
                }.getOrDefault(emptyList<EpgEntry>())
            } finally {
                // Released in finally so a cancelled fetch still returns its permit.
                epgSemaphore.release()
            }
            // Rows with no usable listings publish nothing.
            if (entries.isNotEmpty()) {
                // A later fetch for the same stream replaces its pending entries.
                epgPending[stream.stream_id] = entries
                scheduleEpgPublish()
            }
        }
    }

    private fun scheduleEpgPublish() {
        // While a publish is already posted, new results only accumulate in epgPending and are
        // batched into that publish.
        if (epgPublishScheduled) return
        epgPublishScheduled = true
        binding.channelList.postDelayed(epgPublishRunnable, 150L)
    }

    private fun ShortEpgListing.toEpgEntry(): EpgEntry? {
        val start = parseTime(start, start_timestamp) ?: return null
        val end = parseTime(end, stop_timestamp) ?: return null
        // Zero-length and reversed listings are dropped.
        if (end <= start) return null
        val text = EpgUtils.cleanText(title)
        // Listings whose cleaned title is blank are dropped.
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
        val seconds = timestamp.toLongOrNull()
        if (seconds != null) {
            // For example, 1700000000 becomes 1700000000000, while a 13-digit value is kept as
            // milliseconds.
            return if (seconds < 10000000000L) seconds * 1000L else seconds
        }
        // Non-numeric timestamps fall back to the formatted string; null here drops the listing.
        return EpgUtils.parseDate(formatted)?.time
    }

    private fun Long.formatTimestamp(): String = EpgUtils.formatEpgTimestamp(this)

    private fun openManageChannels() {
        if (allRows.isEmpty()) {
            Toast.makeText(this, "Channels are still loading — try again in a moment", Toast.LENGTH_SHORT).show()
            return
        }
        // Inputs go through static fields and must be set before the launch below.
        ManageChannelsActivity.channelsInput = allRows.map { it.stream }
        // Ids starting with "__" (all, favorites, recent) are not real groups and are excluded.
        ManageChannelsActivity.groupsInput = categories.filterNot { it.category_id.startsWith("__") }
        manageChannelsLauncher.launch(Intent(this, ManageChannelsActivity::class.java))
    }

    private fun applyFilter() {
        val favoriteIds = FavoritesStore.ids(this)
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
            categoryMatch &&
                (query.isBlank() || stream.name.contains(query, true)) &&
                stream.stream_id !in hiddenChannels &&
                stream.category_id !in hiddenGroups
        }
        // Recent and favorite views keep their stored order instead of playlist order.
        visibleRows = when (selectedCategoryId) {
            "__recent__" -> filtered.sortedBy { recents.indexOf(it.stream.stream_id) }
            "__favorites__" -> {
                val order = FavoriteOrderStore.normalize(this, favoriteIds)
                filtered.sortedBy { order.indexOf(it.stream.stream_id) }
            }
            else -> filtered
        }
        adapter.submit(visibleRows, favorites, showProgress)
        // The mini guide is resubmitted only while its panel is shown.
        if (mobileMiniGuideAdapter != null && binding.mobileMiniGuidePanel.visibility == View.VISIBLE) {
            submitMobileMiniGuide()
        }
        binding.channelCount.text = "${visibleRows.size} channels"
        // Posted so visible rows are requested after the list has the new data.
        binding.channelList.post { requestEpgForVisible() }
    }

    private fun showCategoryPicker() {
        val visibleCategories = categories.filter {
            // Built-in "__" entries are always listed, even if a group with that id is hidden.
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
                        // The session is unlocked before selecting, so the newly selected group is
                        // not gated again.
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

    fun toggleFavorite(stream: LiveStream) {
        BillingManager.requireProOrPrompt(this, "Favorites") {
            val on = FavoritesStore.toggle(this, stream.stream_id)
            // Keeps the favorite order in step with the toggled set.
            FavoriteOrderStore.normalize(this, FavoritesStore.ids(this))
            Toast.makeText(this, if (on) "${stream.name} added to Favorites" else "${stream.name} removed from Favorites", Toast.LENGTH_SHORT).show()
            applyFilter()
        }
    }
}
