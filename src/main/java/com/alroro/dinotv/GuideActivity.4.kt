package com.alroro.dinotv

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGuideBinding
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var guideAdapter: GuideAdapter

    var refreshGeneration = 0
    private var refreshJob: Job? = null

    private var loadedStreams: List<LiveStream> = emptyList()
    private var allRows: List<GuideChannelUi> = emptyList()
    private var visibleRows: List<GuideChannelUi> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    private var providerCategories: List<LiveCategory> = emptyList()
    private var selectedCategoryId = "__all__"

    val epgCache = HashMap<Int, List<EpgEntry>>()
    val epgInFlight = HashSet<Int>()
    private var epgEnabled = false
    private var guideStartMs = 0L

    private fun refreshPlaylistAndEpg(showMessage: Boolean) {
        GuideSessionCache.clear()
        GlobalSearchRepository.invalidate()
        // Cancelling only stops the old job at its next suspension point, so the generation check
        // below is still needed for code that is already running.
        refreshJob?.cancel()
        // Each refresh bumps [refreshGeneration]; continuations compare against the
        // value captured here to tell whether they were superseded.
        val generation = ++refreshGeneration

        // Both EPG maps are emptied before the new playlist arrives, so no entries or in-flight
        // marks from the previous refresh carry over.
        epgCache.clear()
        epgInFlight.clear()
        loadedStreams = emptyList()
        // The guide start is rounded to a half-hour boundary. The timeline is rebuilt from it
        // before the adapter receives the same value, so the header and rows line up.
        guideStartMs = GuideTimeScale.roundedHalfHourStart()
        buildTimeline()
        guideAdapter.updateGuideStart(guideStartMs)
        binding.timelineScroll.scrollTo(0, 0)
        // Clear the screen and show progress while the fresh playlist and guide download.
        binding.loading.visibility = View.VISIBLE
        binding.selectedProgramTitle.text = "Refreshing Dino IPTV Player"
        binding.selectedProgramTime.text = "Downloading channel list"
        binding.selectedProgram.text = "Channels appear first. Guide rows fill in progressively."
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
                    // Only the streams call is wrapped. A failed categories call throws out of
                    // await() into the outer catch, while a failed streams call is kept as a
                    // Result.
                    runCatching { PlaylistRepository.streams(this@GuideActivity) }
                }
                val providerCategories = categoriesDeferred.await()
                var streamsResult = streamsDeferred.await()
                // One quiet retry when the first request returns no channels.
                var streams = streamsResult.getOrNull().orEmpty()
                if (streams.isEmpty()) {
                    delay(400)
                    // The retry replaces streamsResult, so the error checked below comes from the
                    // second attempt only.
                    streamsResult = runCatching { PlaylistRepository.streams(this@GuideActivity) }
                    streams = streamsResult.getOrNull().orEmpty()
                }
                val streamError = streamsResult.exceptionOrNull()
                // An empty list with no error continues and shows an empty guide instead of the
                // provider error.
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
                    this@GuideActivity.providerCategories = providerCategories
                    // Reconcile the hidden-groups list against the provider's current categories.
                    HiddenGroupsStore.reconcile(this@GuideActivity, providerCategories)
                    // Hide the groups the user pruned. "Recent" is always appended — it's a
                    // fixed app-local item, not a provider group.
                    val hiddenIds = HiddenGroupsStore.ids(this@GuideActivity)
                    // Hidden ids are applied only to provider categories, so the app's own entries
                    // cannot be hidden.
                    val realCategories = providerCategories.filter { it.category_id !in hiddenIds }
                    // The order is fixed: All Channels, then favorites, then Recent, then provider
                    // groups.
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
                    val placeholderProgram = placeholderPrograms()
                    loadedStreams = streams
                    // Reconcile the hidden-channels list against the provider's current channels.
                    HiddenChannelsStore.reconcile(this@GuideActivity, streams)
                    // EPG loading stays off while rows hold placeholders, until the guide source
                    // has been handled below.
                    epgEnabled = false
                    allRows = streams.map { stream -> GuideChannelUi(stream, placeholderProgram) }
                    applyCategory(false)

                    // Resume the last-watched channel if there is one; otherwise focus the
                    // first row and offer to continue watching.
                    binding.guide.post {
                        if (maybeResumeLastChannel()) return@post
                        focusChannelRow(0)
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
                    // For M3U the XMLTV download is always awaited, and forced only on a manual
                    // refresh or a stale cache. Other types download only when stale, and their
                    // failures are dropped silently.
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
                    // still hides the progress view.
                    return@launch
                }
                // This is also reached when the M3U guide download failed, because that catch does
                // not return.
                getSharedPreferences("dino_tv_refresh", MODE_PRIVATE)
                    .edit()
                    .putLong("last_refresh", System.currentTimeMillis())
                    .apply()
                binding.selectedProgramTime.text = "Guide updated"
                if (showMessage) {
                    Toast.makeText(this@GuideActivity, "Playlist and guide refreshed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                binding.selectedProgramTitle.text = "Unable to load guide"
                binding.selectedProgram.text = e.message.orEmpty()
            } finally {
                // The progress view is hidden on every exit, including the early returns above.
                binding.loading.visibility = View.GONE
            }
        }
    }
}
