package com.alroro.dinotv

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MobileGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMobileGuideBinding
    private lateinit var categories: List<LiveCategory>
    private lateinit var allRows: List<MobileChannelUi>
    private lateinit var visibleRows: List<MobileChannelUi>
    private var selectedCategoryId: String? = null
    private val epgRequested = Collections.synchronizedSet(HashSet<Int>())
    private val epgPending = Collections.synchronizedMap(HashMap<Int, List<EpgEntry>>())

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
                // Categories and streams load concurrently; categories are awaited first.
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
                val categoryIds = categories.map { it.category_id }.toSet()
                // Keeps the previous selection across reloads if that category still exists,
                // otherwise falls back to All Channels.
                if (selectedCategoryId !in categoryIds) {
                    selectedCategoryId = "__all__"
                    binding.currentCategory.text = "All Channels"
                }
                val loadedStreamsResult = streamsDeferred.await()
                // A failed stream load becomes an empty list; the error toast shows only when
                // nothing loaded.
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
                val cacheAgeMs = xmlTvUrl.takeIf { it.isNotBlank() }?.let { XmlTvRepository.cacheAgeMs(this@MobileGuideActivity, it) }
                if (EpgAutoRefresh.isStaleForLaunch(cacheAgeMs)) {
                    // A failed EPG refresh is swallowed so the channel list still loads.
                    runCatching {
                        XmlTvRepository.refreshAndLoad(this@MobileGuideActivity, xmlTvUrl, true)
                    }
                }
                allRows = loadedStreams.map { MobileChannelUi(it) }
                applyFilter()
            } catch (e: Exception) {
                Toast.makeText(this@MobileGuideActivity, "Unable to load channels: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success and failure, so the spinner never stays visible.
                binding.guideLoading.visibility = View.GONE
            }
        }
    }

    /**
     * Requests EPG only for rows near the viewport.
     */
    private fun requestEpgForVisible(force: Boolean = false) {
        val lm = binding.channelList.layoutManager as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        if (first < 0) return
        val last = lm.findLastVisibleItemPosition()
        // When no last position is reported, the buffer extends from the first visible row
        // instead.
        val anchor = if (last >= 0) last else first
        // Buffer of 4 rows before and 12 rows after the visible range.
        val start = (first - 4).coerceAtLeast(0)
        // Example: first 10, last 20 gives rows 6 through 32, capped at the last index. With no
        // rows, end is -1 and the loop does nothing.
        val end = (anchor + 12).coerceAtMost(visibleRows.lastIndex)
        for (i in start..end) {
            val row = visibleRows.getOrNull(i) ?: continue
            if (!force && row.programs.isNotEmpty()) continue
            // Forcing drops the id so the add below succeeds and the row is fetched again.
            if (force) epgRequested.remove(row.stream.stream_id)
            // add returns true only for an id not already tracked, so each stream is fetched at
            // most once until the set is cleared or forced.
            if (epgRequested.add(row.stream.stream_id)) {
                fetchEpgForRow(row.stream)
            }
        }
    }

}
