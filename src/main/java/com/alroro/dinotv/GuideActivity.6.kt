package com.alroro.dinotv

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlinx.coroutines.launch

class GuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGuideBinding

    private lateinit var guideAdapter: GuideAdapter

    private var epgEnabled = false
    internal var refreshGeneration = 0
    internal val epgCache = HashMap<Int, List<EpgEntry>>()
    internal val epgInFlight = java.util.HashSet<Int>()
    private var allRows: List<GuideChannelUi> = emptyList()
    private var visibleRows: List<GuideChannelUi> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    private var selectedCategoryId: String? = null
    private var guideStartMs = 0L

    private var pendingRestoreRowPosition: Int = 0
    private var pendingRestoreRowOffset: Int = 0
    private var pendingRestoreTimelineX: Int = 0
    private var pendingRestoreStreamId: Int? = null

    /**
     * Rows are rebuilt on Dispatchers.Default from a copy of epgCache, so the main thread can keep
     * writing to the cache while the build runs.
     */
    internal fun refreshRowsFromEpgCache() {
        if (loadedStreams.isEmpty()) return
        val placeholder = placeholderPrograms()
        val streams = loadedStreams
        val cacheSnapshot = HashMap(epgCache)
        lifecycleScope.launch {
            val rows = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                buildRowsFromSnapshot(streams, cacheSnapshot, placeholder)
            }
            // Back on the main thread; the current selectedCategoryId is used, so a category
            // change made during the build is kept.
            allRows = rows
            visibleRows = filteredRowsFor(selectedCategoryId)
            guideAdapter.submit(visibleRows)
        }
    }

    private var loadedStreams: List<LiveStream> = emptyList()

    internal fun loadEpgForVisibleWindow() {
        val lm = binding.guide.layoutManager as? LinearLayoutManager
        var first = lm?.findFirstVisibleItemPosition() ?: -1
        var last = lm?.findLastVisibleItemPosition() ?: -1
        android.util.Log.w(
            "GuideEpg",
            "loadEpgForVisibleWindow: epgEnabled=$epgEnabled loaded=${loadedStreams.size} " +
                "visible=${visibleRows.size} first=$first last=$last gen=$refreshGeneration",
        )
        // With no layout manager or nothing laid out yet, both positions are -1 and nothing is
        // requested.
        if (!epgEnabled || loadedStreams.isEmpty() || visibleRows.isEmpty() || lm == null || first < 0 || last < 0) return

        // Requests 12 rows beyond each visible edge, e.g. visible 20..30 in 100 rows asks for
        // 8..42; visible 0..5 in 10 rows asks for 0..9.
        val buffer = 12
        first = (first - buffer).coerceAtLeast(0)
        last = (last + buffer).coerceAtMost(visibleRows.lastIndex)
        if (last < first) return
        val ids = (first..last).mapNotNull { visibleRows.getOrNull(it)?.stream?.stream_id }
        // Prune genuine misses (present in neither cache nor in-flight).
        val needed = ids.filter { it !in epgCache && it !in epgInFlight }
        android.util.Log.w("GuideEpg", "window=$first..$last needed=${needed.size}")
        if (needed.isEmpty()) return
        // Marked in flight before launching so repeated scroll calls don't request the same
        // streams again.
        epgInFlight.addAll(needed)
        // Generation and guide start are read now, not when the coroutine runs, so the fetch
        // carries the values current at request time.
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

    private fun applyCategory(restoreFocus: Boolean = true) {
        visibleRows = filteredRowsFor(selectedCategoryId)
        guideAdapter.submit(visibleRows)
        // Posted so it runs after the list has laid out the new rows and visible positions are
        // valid.
        binding.guide.post { loadEpgForVisibleWindow() }
        val firstRow = visibleRows.firstOrNull()
        if (firstRow != null) {
            showChannelOnly(firstRow.stream)
            val firstProgram = firstRow.programs.firstOrNull()
            if (firstProgram != null) {
                showProgram(firstRow.stream, firstProgram)
            }
        }
        // The restore below needs at least one row: coerceIn(0, -1) would throw on an empty list.
        if (visibleRows.isEmpty()) return

        if (restoreFocus) {
            binding.guide.post {
                // Prefers the saved stream's row, falling back to the saved position clamped into
                // range.
                val targetPos = pendingRestoreStreamId?.let { sid ->
                    visibleRows.indexOfFirst { it.stream.stream_id == sid }.takeIf { it >= 0 }
                        ?: pendingRestoreRowPosition.coerceIn(0, visibleRows.lastIndex)
                } ?: pendingRestoreRowPosition.coerceIn(0, visibleRows.lastIndex)
                
                val lm = binding.guide.layoutManager as? LinearLayoutManager
                lm?.scrollToPositionWithOffset(targetPos, pendingRestoreRowOffset)
                binding.timelineScroll.scrollTo(pendingRestoreTimelineX, 0)
                focusChannelRow(targetPos)
                
                // Pending state is used once; later category changes start at the top.
                pendingRestoreStreamId = null
                pendingRestoreRowPosition = 0
                pendingRestoreRowOffset = 0
                pendingRestoreTimelineX = 0
            }
        }
    }

    private fun openDrawer() {
        if (binding.categoryDrawer.visibility == View.VISIBLE) return
        binding.categoryDrawer.translationX = 0f
        binding.categoryDrawer.visibility = View.VISIBLE
        val selectedIndex = categories.indexOfFirst { it.category_id == selectedCategoryId }
            .takeIf { it >= 0 } ?: 0
        binding.drawerCategories.scrollToPosition(selectedIndex)
        // The view holder only exists after the scroll is laid out, so focus is requested in a
        // post.
        binding.drawerCategories.post {
            binding.drawerCategories.findViewHolderForAdapterPosition(selectedIndex)
                ?.itemView
                ?.requestFocus()
        }
    }

    private fun closeDrawer(restoreGuideFocus: Boolean = true) {
        if (binding.categoryDrawer.visibility != View.VISIBLE) return
        binding.categoryDrawer.visibility = View.GONE
        if (!restoreGuideFocus) return
        val lm = binding.guide.layoutManager as? LinearLayoutManager
        val pos = lm?.findFirstVisibleItemPosition()?.takeIf { it >= 0 } ?: 0
        focusChannelRow(pos)
    }

    private fun openUtilityDrawer() {
        if (binding.categoryDrawer.visibility != View.VISIBLE) {
            openDrawer()
        }
        // Shifts the category drawer 300dp right, out from under the utility drawer.
        val density = resources.displayMetrics.density
        val width = density * 300f
        binding.utilityDrawer.translationX = 0f
        binding.utilityDrawer.visibility = View.VISIBLE
        binding.categoryDrawer.translationX = width
        // Stops D-pad focus from moving into the category list behind the utility drawer.
        binding.drawerCategories.descendantFocusability =
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        binding.drawerCategories.isFocusable = false
        binding.drawerCategories.isFocusableInTouchMode = false
        // Called in this order so the utility drawer ends up on top.
        binding.categoryDrawer.bringToFront()
        binding.utilityDrawer.bringToFront()
        binding.utilityDrawer.post {
            binding.utilityDrawer.requestFocus()
            binding.menuSearch.requestFocus()
        }
    }

}
