package com.alroro.dinotv

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import java.util.Locale

class GuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGuideBinding

    private var refreshJob: Job? = null
    internal var refreshGeneration = 0
    internal val epgCache = HashMap<Int, List<EpgEntry>>()
    internal val epgInFlight = HashSet<Int>()

    private var selectedCategoryId = "__all__"
    private var epgEnabled = false

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var guideAdapter: GuideAdapter

    private var allRows: List<GuideChannelUi> = emptyList()

    private var categories: List<LiveCategory> = emptyList()
    private var providerCategories: List<LiveCategory> = emptyList()
    private var loadedStreams: List<LiveStream> = emptyList()
    private var guideStartMs = 0L

    private fun restoreFromSessionCache() {
        refreshJob?.cancel()
        val generation = ++refreshGeneration
        providerCategories = GuideSessionCache.providerCategories
        categories = GuideSessionCache.categories
        HiddenGroupsStore.reconcile(this, providerCategories)
        HiddenChannelsStore.reconcile(this, GuideSessionCache.streams)

        // The selection falls back to all channels when its category has gone from the cached list
        // or parental controls now block it.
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
        epgCache.putAll(GuideSessionCache.epg)
        // Emptying the in-flight set means no channel id stays marked as pending from before the
        // restore.
        epgInFlight.clear()
        epgEnabled = GuideSessionCache.epgEnabled

        // Channels with no cached listings share one list of filler blocks covering the whole
        // eight-hour window.
        val placeholders = placeholderPrograms()
        allRows = loadedStreams.map { stream ->
            GuideChannelUi(stream, epgCache[stream.stream_id] ?: placeholders)
        }

        // A newer refresh started since this one bumped the generation, so this restore is stale
        // and must not touch the list or focus.
        if (generation != refreshGeneration) return

        applyCategory(restoreFocus = false)
        // Posted so focus is chosen after applyCategory's rows have had a chance to lay out.
        binding.guide.post {
            if (!maybeResumeLastChannel()) {
                focusChannelRow(0)
            }
        }
        binding.loading.visibility = View.GONE
        binding.selectedProgramTitle.text = "Orbit Guide"
        binding.selectedProgramTime.text = "Guide ready"
        binding.selectedProgram.text = "Listings fill in as you browse."
        binding.guide.post { loadEpgForVisibleWindow() }
    }

    internal fun buildProgramsFromShortEpg(listings: List<ShortEpgListing>, windowStartMs: Long = guideStartMs): List<EpgEntry> {
        val now = System.currentTimeMillis()
        // Eight-hour guide window
        val windowEndMs = windowStartMs + 28_800_000L
        return listings
            .mapNotNull { item ->
                val start = parseShortEpgTime(item.start, item.start_timestamp) ?: return@mapNotNull null
                val end = parseShortEpgTime(item.end, item.stop_timestamp) ?: return@mapNotNull null
                // Programs that already ended, start after the window or have no positive length
                // are dropped. Ones starting before the window are kept for fillGuideGaps to clip.
                if (end <= now || start >= windowEndMs || end <= start) return@mapNotNull null
                val title = EpgUtils.cleanText(item.title)
                if (title.isBlank()) return@mapNotNull null
                EpgEntry(
                    title = title,
                    desc = EpgUtils.cleanText(item.description),
                    start = formatGuideTimestamp(start),
                    end = formatGuideTimestamp(end),
                    channelId = item.channel_id
                )
            }
            .distinctBy { "${it.start}|${it.end}|${it.title}" }
            .sortedBy { EpgUtils.parseDate(it.start)?.time ?: 0L }
            .let { fillGuideGaps(it, windowEndMs, windowStartMs) }
    }

    private fun placeholderPrograms(): List<EpgEntry> {
        val windowEndMs = guideStartMs + 28_800_000L
        return fillGuideGaps(emptyList(), windowEndMs)
    }

    private fun parseShortEpgTime(formatted: String, timestamp: String): Long? {
        // Numeric timestamps below 10^10 are epoch seconds, larger ones milliseconds
        timestamp.trim().toLongOrNull()?.let { raw ->
            return if (raw < 10_000_000_000L) raw * 1000L else raw
        }
        return EpgUtils.parseDate(formatted)?.time
    }

    // Clips entries to the window and pads uncovered time with half-hour filler blocks
    internal fun fillGuideGaps(entries: List<EpgEntry>, guideEndMs: Long, windowStartMs: Long = guideStartMs): List<EpgEntry> {
        val sorted = entries
            .mapNotNull { p ->
                val s = EpgUtils.parseDate(p.start)?.time ?: return@mapNotNull null
                val e = EpgUtils.parseDate(p.end)?.time ?: return@mapNotNull null
                if (e <= s || e <= windowStartMs || s >= guideEndMs) return@mapNotNull null
                Triple(p, s, e)
            }
            .sortedBy { it.second }
        val result = mutableListOf<EpgEntry>()
        var cursor = windowStartMs
        val filler = 1_800_000L
        // An eight-hour window gives 16 + 2 = 18 blocks per gap. The 2..512 clamp bounds the loop
        // for very long spans.
        val maxBlocks = ((guideEndMs - windowStartMs) / filler + 2).coerceIn(2L, 512L)
        fun addGapBlocks(from: Long, to: Long) {
            var t = from
            var blocks = 0L
            while (t < to && blocks < maxBlocks) {
                // The last block is cut short at the gap's end. For example, a 70-minute gap
                // yields blocks of 30, 30 and 10 minutes.
                val end = (t + filler).coerceAtMost(to)
                if (end <= t) break
                result += EpgEntry("No guide information", "", formatGuideTimestamp(t), formatGuideTimestamp(end), "")
                blocks++
                t = end
            }
        }
        for ((p, s, e) in sorted) {
            if (e <= windowStartMs || s >= guideEndMs) continue
            val clippedStart = maxOf(s, windowStartMs)
            val clippedEnd = minOf(e, guideEndMs)
            // An entry that ends at or before the cursor is fully covered by earlier ones and is
            // skipped.
            if (clippedStart > cursor) addGapBlocks(cursor, clippedStart)
            if (clippedEnd > cursor) {
                result += p.copy(start = formatGuideTimestamp(clippedStart), end = formatGuideTimestamp(clippedEnd))
                cursor = clippedEnd
            }
        }
        // With no entries at all, the whole window becomes filler.
        if (cursor < guideEndMs) addGapBlocks(cursor, guideEndMs)
        return result
    }

    private fun formatGuideTimestamp(timestamp: Long): String = EpgUtils.formatEpgTimestamp(timestamp)

    /**
     * For example, " Channel 5 HD " becomes "channel5hd".
     */
    private fun normalizeEpgKey(value: String): String =
        value.trim()
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]+"), "")

    private fun syncTimelineToProgram(program: EpgEntry) {
        val start = EpgUtils.parseDate(program.start)?.time ?: return
        val offset = GuideTimeScale.timeOffsetPx(start, guideStartMs, resources.displayMetrics.density)
        // The anchor keeps the program start 80 dp in from the left edge. The scroll position is
        // clamped at zero near the guide start.
        val anchor = (80f * resources.displayMetrics.density).roundToInt()
        binding.timelineScroll.smoothScrollTo((offset - anchor).coerceAtLeast(0), 0)
    }

    private fun filteredRowsFor(categoryId: String): List<GuideChannelUi> {
        val rows = when (categoryId) {
            "__all__" -> allRows
            "__recent__" -> {
                val ids = RecentStore.ids(this)
                // Rows follow their order in the recent ids. Rows missing from it would get index
                // -1 but are filtered out.
                allRows.sortedBy { ids.indexOf(it.stream.stream_id) }.filter { it.stream.stream_id in ids }
            }
            "__favorites__" -> {
                val ids = FavoritesStore.ids(this)
                val order = FavoriteOrderStore.normalize(this, ids)
                // An id missing from the normalized order would get -1 and sort first.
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
        // With nothing hidden, the unfiltered list is returned as is.
        if (hideChannels.isEmpty() && hideGroups.isEmpty()) return rows
        return rows.filter { it.stream.stream_id !in hideChannels && it.stream.category_id !in hideGroups }
    }

    private fun refreshAfterHideChange() {
        val hideGroups = HiddenGroupsStore.ids(this)
        val visibleCategories = categories.filter { it.category_id !in hideGroups }
        // The category list only shrinks here, so a group that is unhidden again does not reappear
        // until categories are reloaded.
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

}
