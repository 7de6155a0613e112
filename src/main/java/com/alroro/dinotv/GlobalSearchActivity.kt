/*
 * Searches a local index of live channels, programs, favourites and recent items, and for Xtream
 * sessions also merges remote movie and show results, then opens whatever the user picks. onCreate
 * wires the list, the filter buttons and a debounced query watcher, then loadIndex fills allItems
 * from a cache or a background load. applySearch reads the shared query, filter and allItems state
 * on every change; a blank query falls through to showHistory instead. searchJob and vodJob are
 * cancelled before each new run, so only the latest search updates the list. openResult records
 * the query, then starts the player with a channel queue, the series screen, or movie playback
 * with a resume position.
 */
package com.alroro.dinotv

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.alroro.dinotv.databinding.ActivityGlobalSearchBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GlobalSearchActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGlobalSearchBinding
    private lateinit var adapter: GlobalSearchAdapter
    /**
     * Stays empty until loadIndex finishes or fails; applySearch and showHistory both read it.
     */
    private var allItems: List<GlobalSearchItem> = emptyList()
    /**
     * Cancelled at the start of every applySearch, so remote results for an older query cannot
     * replace the list for a newer one.
     */
    private var vodJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Null means every kind matches; set only by the filter buttons.
     */
    private var filter: SearchKind? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivityGlobalSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = GlobalSearchAdapter(::openResult)
        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = adapter
        // With no item animator, the list is replaced on each search without change animations.
        binding.results.itemAnimator = null

        binding.back.setOnClickListener { finish() }
        binding.clearHistory.setOnClickListener {
            SearchHistoryStore.clear(this)
            showHistory()
        }

        setupFilters()
        binding.query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Debounce: each keystroke cancels the pending run, so applySearch fires only
                // after 180 ms without another change; typing "news" quickly triggers a single
                // search.
                searchJob?.cancel()
                searchJob = lifecycleScope.launch {
                    delay(180)
                    applySearch()
                }
            }
        })

        // Runs last, after the filters and watcher are set up, because applySearch depends on
        // both.
        loadIndex()
    }

    private fun setupFilters() {
        val filters = listOf<Pair<android.widget.Button, SearchKind?>>(
            binding.filterAll to null,
            binding.filterLive to SearchKind.LIVE,
            binding.filterPrograms to SearchKind.PROGRAM,
            binding.filterMovies to SearchKind.MOVIE,
            binding.filterShows to SearchKind.SERIES,
            binding.filterFavorites to SearchKind.FAVORITE
        )
        filters.forEach { (button, kind) ->
            button.setOnClickListener {
                filter = kind
                // Selection is recomputed for every button, so exactly one button stays selected,
                // since each kind appears once in the list.
                filters.forEach { (candidate, candidateKind) -> candidate.isSelected = candidateKind == filter }
                applySearch()
            }
        }
        // Matches the initial null filter.
        binding.filterAll.isSelected = true
        // Movie and show filters are only offered for Xtream sessions.
        val xtream = Session.type(this) == "xtream"
        binding.filterMovies.visibility = if (xtream) View.VISIBLE else View.GONE
        binding.filterShows.visibility = if (xtream) View.VISIBLE else View.GONE
    }

    private fun loadIndex() {
        // The cached path returns early and never shows the loading state.
        GlobalSearchRepository.cachedOrNull(this)?.let {
            allItems = it
            binding.loading.visibility = View.GONE
            applySearch()
            binding.query.requestFocus()
            return
        }

        binding.loading.visibility = View.VISIBLE
        binding.state.text = "Building search index…"
        lifecycleScope.launch {
            // A failed load shows a toast and leaves an empty index, so the screen still reaches
            // the history or no-results state.
            val result = runCatching { GlobalSearchRepository.load(this@GlobalSearchActivity) }
            result.exceptionOrNull()?.let {
                Toast.makeText(this@GlobalSearchActivity, it.message ?: "Search could not load", Toast.LENGTH_LONG).show()
            }
            allItems = result.getOrDefault(emptyList())
            binding.loading.visibility = View.GONE
            applySearch()
            binding.query.requestFocus()
        }
    }

    private fun applySearch() {
        // Trimming means a whitespace-only query shows history rather than searching.
        val query = binding.query.text?.toString().orEmpty().trim()
        vodJob?.cancel()

        if (query.isBlank()) {
            showHistory()
            return
        }

        // An item matches when every term appears somewhere in "title subtitle", in any order;
        // "bbc news" matches title "News" with subtitle "BBC One".
        val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val local = allItems.asSequence()
            .filter { item ->
                val kindMatches = when (filter) {
                    null -> true
                    // The Live filter also admits RECENT items.
                    SearchKind.LIVE -> item.kind == SearchKind.LIVE || item.kind == SearchKind.RECENT
                    else -> item.kind == filter
                }
                if (!kindMatches) return@filter false
                val haystack = "${item.title} ${item.subtitle}".lowercase()
                terms.all { haystack.contains(it) }
            }
            .distinctBy { it.stableId }
            .take(250)
            .toList()

        adapter.submitList(local)
        binding.historyPanel.visibility = View.GONE
        binding.results.visibility = View.VISIBLE

        val showMovies = Session.type(this) == "xtream" &&
            (filter == null || filter == SearchKind.MOVIE)
        val showSeries = Session.type(this) == "xtream" &&
            (filter == null || filter == SearchKind.SERIES)

        // Remote VOD search needs at least two characters and a filter that allows movies or
        // shows; a one-letter query stays local.
        if (query.length >= 2 && (showMovies || showSeries)) {
            binding.state.visibility = if (local.isEmpty()) View.VISIBLE else View.GONE
            // While the remote search runs, the status text appears only if there are no local
            // matches yet.
            binding.state.text = if (local.isEmpty()) "Searching movies and shows…" else ""
            binding.count.text = "${local.size} results"
            vodJob = lifecycleScope.launch {
                val remote = buildList {
                    if (showMovies) addAll(GlobalSearchRepository.searchVod(this@GlobalSearchActivity, query, false))
                    if (showSeries) addAll(GlobalSearchRepository.searchVod(this@GlobalSearchActivity, query, true))
                }
                // Local items come first, so on a stableId clash the local copy wins; the merged
                // list is capped at 400.
                val combined = (local + remote).distinctBy { it.stableId }.take(400)
                adapter.submitList(combined)
                binding.state.visibility = if (combined.isEmpty()) View.VISIBLE else View.GONE
                binding.state.text = if (combined.isEmpty()) "No results for “$query”" else ""
                binding.count.text = "${combined.size} results"
            }
        } else {
            binding.state.visibility = if (local.isEmpty()) View.VISIBLE else View.GONE
            binding.state.text = if (local.isEmpty()) "No results for “$query”" else ""
            binding.count.text = "${local.size} results"
        }
    }

    private fun showHistory() {
        val history = SearchHistoryStore.entries(this)
        binding.historyPanel.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        binding.history.text = history.joinToString("\n") { "•  $it" }
        binding.results.visibility = View.GONE
        // The prompt appears only when the index has items and there is no history to show.
        binding.state.visibility = if (allItems.isEmpty() || history.isNotEmpty()) View.GONE else View.VISIBLE
        binding.state.text = "Search Live TV, programs, movies and shows"
        binding.count.text = "${allItems.size} items indexed"
    }

    private fun openResult(item: GlobalSearchItem) {
        SearchHistoryStore.add(this, binding.query.text?.toString().orEmpty())
        item.liveStream?.let { stream ->
            lifecycleScope.launch {
                // The queue prefers the full playlist; if it fails or is empty, it falls back to
                // the indexed live streams, deduplicated by stream_id.
                val streams = runCatching { PlaylistRepository.streams(this@GlobalSearchActivity) }.getOrDefault(emptyList())
                val visibleIndex = streams.indexOfFirst { it.stream_id == stream.stream_id }
                val streamList = if (streams.isNotEmpty()) streams else allItems.mapNotNull { it.liveStream }.distinctBy { it.stream_id }
                val index = if (streams.isNotEmpty()) visibleIndex else streamList.indexOfFirst { it.stream_id == stream.stream_id }
                // An index of -1 means the chosen channel is not in the queue, so nothing is
                // started.
                if (index < 0) {
                    Toast.makeText(this@GlobalSearchActivity, "That channel is no longer available.", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // For M3U sessions the URLs line up with streamList, with an empty string where no
                // URL exists; other sessions pass an empty array.
                val m3uUrls = if (Session.type(this@GlobalSearchActivity) == "m3u") {
                    streamList.map { PlaylistRepository.streamUrlOrNull(this@GlobalSearchActivity, it.stream_id).orEmpty() }.toTypedArray()
                } else emptyArray()
                // The queue is set before the player starts, and the same index is also passed as
                // an extra.
                PlayerChannelQueue.set(
                    streamList.map { it.stream_id }.toIntArray(),
                    streamList.map { it.name }.toTypedArray(),
                    streamList.map { it.stream_icon }.toTypedArray(),
                    m3uUrls,
                    index,
                    item.kind.label
                )
                startActivity(
                    Intent(this@GlobalSearchActivity, PlayerActivity::class.java)
                        .putExtra("current_index", index)
                        .putExtra("category_label", item.kind.label)
                )
            }
            // Returning here keeps a live item from also taking the VOD path.
            return
        }

        item.vod?.let { vod ->
            if (vod.isSeries) {
                startActivity(
                    Intent(this, SeriesDetailsActivity::class.java)
                        .putExtra("series_id", vod.id)
                        .putExtra("series_name", vod.name)
                        .putExtra("series_cover", vod.image)
                )
            } else {
                // The same key is used to read the stored position and is passed to the player as
                // vod_key.
                val vodKey = "movie_${vod.id}"
                // Clears any channel queue left by an earlier live selection before single-movie
                // playback.
                PlayerChannelQueue.clear()
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("url", VodRepository.movieUrl(this, vod.id, vod.extension))
                    .putExtra("name", vod.name)
                    .putExtra("vod_key", vodKey)
                    .putExtra("resume_position", VodProgressStore.position(this, vodKey)))
            }
        }
    }
}
