/*
 * Shows one media library item from a Jellyfin/Emby-style server as a header plus a list of its
 * children, all fetched through JellyfinEmbyRepository. onCreate reads the server URL, token, user
 * id and item id from the Intent, adjusts the header layout, then calls load. load binds the
 * header, fetches the first page of children and then either redirects to a lone child, builds an
 * episode or track list from every page, or shows a poster grid that grows page by page. Taps go
 * through onChildClick to other screens or to playItem. A long press toggles watched state and
 * calls load again.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.alroro.dinotv.databinding.ActivityEmbyItemDetailBinding
import com.google.android.material.appbar.AppBarLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class EmbyItemDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmbyItemDetailBinding

    /**
     * A missing extra becomes an empty string rather than leaving the field uninitialized, so load
     * always has values to send.
     */
    lateinit var serverUrl: String
    lateinit var accessToken: String
    lateinit var userId: String
    private lateinit var itemId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before the layout is inflated, because views inflated earlier would
        // not pick it up.
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityEmbyItemDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL) ?: ""
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN) ?: ""
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        itemId = intent.getStringExtra(EXTRA_ITEM_ID) ?: ""

        // Both header tweaks change layout params before load binds any content.
        applyLandscapeHeaderCompaction()
        pinHeaderForTv()
        load()
    }

    // On TV the header stays pinned above the list instead of letting
    // AppBarLayout collapse it away.
    private fun pinHeaderForTv() {
        // Only the "tv" profile pins the header, and other modes keep the layout's own scroll
        // flags.
        if (DeviceProfile.effectiveMode(this) != "tv") return

        val layoutParams = binding.headerContent.layoutParams as AppBarLayout.LayoutParams
        // With no scroll flags, AppBarLayout treats the header as fixed. Assigning the params back
        // makes the view apply the change.
        layoutParams.scrollFlags = 0
        binding.headerContent.layoutParams = layoutParams
    }

    // In landscape on short screens the header is shrunk so the list below keeps some room.
    private fun applyLandscapeHeaderCompaction() {
        val config = resources.configuration
        val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        // A landscape phone around 360dp tall passes both checks, while a tablet 800dp tall
        // returns unchanged.
        val isCompactHeight = config.screenHeightDp < 480
        if (!isLandscape || !isCompactHeight) return

        val density = resources.displayMetrics.density

        binding.poster.layoutParams = binding.poster.layoutParams.apply {
            // Sizes are converted from dp to pixels, so at density 2.0 the poster becomes 192 by
            // 288 pixels.
            width = (96 * density).toInt()
            height = (144 * density).toInt()
        }
        binding.summary.maxLines = 2
        binding.backdrop.alpha = 0.3f
    }

    fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE

        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val detailResult = JellyfinEmbyRepository.fetchItemDetail(serverUrl, userId, itemId, accessToken)
            val detail = detailResult.getOrElse { e ->
                binding.loading.visibility = View.GONE
                showEmpty(e.message ?: "Couldn't load this title.")
                return@launch
            }

            // A Season's header shows its parent series. If that fetch fails or the season has no
            // seriesId, the season itself is shown.
            val headerItem = if (detail.type == "Season" && detail.seriesId != null) {
                JellyfinEmbyRepository.fetchItemDetail(serverUrl, userId, detail.seriesId, accessToken).getOrNull() ?: detail
            } else {
                detail
            }
            bindHeader(headerItem)
            if (detail.type == "Season") {
                binding.seasonLabel.text = detail.name
                binding.seasonLabel.visibility = View.VISIBLE
            } else {
                binding.seasonLabel.visibility = View.GONE
            }

            val pageSize = 200
            // For a Series this is its own poster tag, which withSeasonArt later lends to seasons
            // that lack one.
            val seriesPosterTag = headerItem.imageTags?.primary
            // The cap bounds how many children are paged in, whatever the server's total.
            val maxChildrenToLoad = 5_000

            // Children are always requested for itemId, even when the header shows the parent
            // series.
            val firstPageResult = JellyfinEmbyRepository.fetchItemsPage(
                serverUrl, userId, itemId, accessToken,
                startIndex = 0, limit = pageSize,
                // Ascending so a Series's Seasons come back in presentation order.
                sortBy = "ParentIndexNumber,IndexNumber", sortOrder = "Ascending"
            )
            val firstPage = firstPageResult.getOrElse { e ->
                if (e is CancellationException) throw e
                binding.loading.visibility = View.GONE
                showEmpty(e.message ?: "Couldn't load this title.")
                return@launch
            }

            // With exactly one child that is a Movie or a plain folder, skip this
            // screen and open that child directly.
            if (firstPage.totalRecordCount == 1) {
                val onlyChild = firstPage.items.singleOrNull()
                if (onlyChild != null && onlyChild.type == "Movie") {
                    startActivity(EmbyMovieDetailActivity.intent(this@EmbyItemDetailActivity, serverUrl, accessToken, userId, onlyChild.id))
                    finish()
                    return@launch
                }
                // Series, Season and BoxSet are left out so a container with a single entry still
                // shows it here rather than skipping a level.
                if (onlyChild != null && onlyChild.isFolder && onlyChild.type != "Series" && onlyChild.type != "Season" && onlyChild.type != "BoxSet") {
                    startActivity(EmbyItemDetailActivity.intent(this@EmbyItemDetailActivity, serverUrl, accessToken, userId, onlyChild.id))
                    finish()
                    return@launch
                }
            }

            // Items without a primary image of their own borrow the art of their
            // first child that has a poster.
            if (headerItem.imageTags?.primary == null) {
                val childWithArt = JellyfinEmbyRepository.firstChildWithPoster(serverUrl, userId, itemId, accessToken)
                if (childWithArt != null) {
                    val artTag = childWithArt.imageTags?.primary
                    JellyfinEmbyRepository.imageUrl(serverUrl, childWithArt.id, accessToken, artTag)?.let { url ->
                        binding.poster.load(url) { crossfade(true) }
                    }
                    JellyfinEmbyRepository.backdropUrl(serverUrl, childWithArt.id, accessToken, childWithArt.backdropImageTags)?.let { url ->
                        binding.backdrop.load(url) { crossfade(true) }
                    }
                }
            }

            // The loading indicator is hidden only after the first page is ready.
            val firstPageChildren = withSeasonArt(detail, seriesPosterTag, firstPage.items)
            binding.loading.visibility = View.GONE

            // Drop item decorations left from a previous binding before rebinding the adapter.
            while (binding.childGrid.itemDecorationCount > 0) {
                binding.childGrid.removeItemDecorationAt(0)
            }

            if (firstPageChildren.isEmpty()) {
                showEmpty("Nothing found here yet.")
                return@launch
            }

            // Episodes render as a vertical list, not the poster grid.
            if (firstPageChildren.first().type == "Episode") {
                // Reloading (e.g. after toggling watched status) replaces the layout manager;
                // keep the scroll position across it.
                val previousScrollState = (binding.childGrid.layoutManager as? LinearLayoutManager)?.onSaveInstanceState()
                // Every page is fetched before the adapter is built. With 450 children and pages
                // of 200, requests start at 200 and 400 and stop once 450 are held.
                val episodes = withRemainingChildren(detail, seriesPosterTag, firstPageChildren, firstPage.items.size, minOf(firstPage.totalRecordCount, maxChildrenToLoad), pageSize)
                binding.childGrid.layoutManager = LinearLayoutManager(this@EmbyItemDetailActivity)
                val adapter = MediaEpisodeAdapter(
                    episodes, serverUrl, accessToken,
                    onClick = ::onChildClick,
                    onLongClick = ::showWatchedToggleDialog
                )
                binding.childGrid.adapter = adapter
                if (previousScrollState != null) {
                    (binding.childGrid.layoutManager as LinearLayoutManager).onRestoreInstanceState(previousScrollState)
                }
                return@launch
            }

            // Audio tracks render as a plain list.
            if (firstPageChildren.first().type == "Audio") {
                val tracks = withRemainingChildren(detail, seriesPosterTag, firstPageChildren, firstPage.items.size, minOf(firstPage.totalRecordCount, maxChildrenToLoad), pageSize)
                binding.childGrid.layoutManager = LinearLayoutManager(this@EmbyItemDetailActivity)
                binding.childGrid.adapter = MediaTrackAdapter(tracks, ::onChildClick)
                return@launch
            }

            val density = resources.displayMetrics.density
            val screenWidthDp = resources.displayMetrics.widthPixels / density
            // On a 411dp-wide phone, (411 − 48) / 120 gives 3 columns, clamped to 2–4. On a 1280dp
            // tablet, (1280 − 48) / 150 gives 8.
            val gridColumns = if (resources.configuration.screenWidthDp < 600) {
                ((screenWidthDp - 48) / 120).toInt().coerceIn(2, 4)
            } else {
                ((screenWidthDp - 48) / 150).toInt().coerceAtLeast(3)
            }
            val adapter = MediaPosterAdapter(firstPageChildren, serverUrl, accessToken, userId, lifecycleScope, gridMode = true, onClick = ::onChildClick)
            binding.childGrid.layoutManager = GridLayoutManager(this@EmbyItemDetailActivity, gridColumns)
            binding.childGrid.addItemDecoration(
                GridSpacingItemDecoration(gridColumns, (10 * density).toInt())
            )
            binding.childGrid.adapter = adapter

            // Fetch the remaining pages (up to the limit) and append each one to the adapter.
            val allChildren = firstPageChildren.toMutableList()
            var nextStartIndex = firstPage.items.size
            val totalToFetch = minOf(firstPage.totalRecordCount, maxChildrenToLoad)
            while (nextStartIndex < totalToFetch) {
                val nextPageResult = JellyfinEmbyRepository.fetchItemsPage(
                    serverUrl, userId, itemId, accessToken,
                    startIndex = nextStartIndex, limit = pageSize,
                    sortBy = "ParentIndexNumber,IndexNumber", sortOrder = "Ascending"
                )
                val nextPage = nextPageResult.getOrElse { e ->
                    if (e is CancellationException) throw e
                    // A failed later page ends paging without a message, and the children already
                    // shown stay in place.
                    return@launch
                }
                // An empty page ends the loop, so a total count higher than what the server
                // returns cannot loop forever.
                if (nextPage.items.isEmpty()) break
                allChildren += withSeasonArt(detail, seriesPosterTag, nextPage.items)
                // A copy is passed so the adapter does not share the list that keeps growing here.
                adapter.updateItems(allChildren.toList())
                nextStartIndex += nextPage.items.size
            }
        }
    }

    // Loads the children after the first page, up to totalToFetch, for lists that are built once.
    // If a page fails, the children loaded so far are returned.
    private suspend fun withRemainingChildren(
        detail: MediaItemDto,
        seriesPosterTag: String?,
        firstChildren: List<MediaItemDto>,
        startIndex: Int,
        totalToFetch: Int,
        pageSize: Int
    ): List<MediaItemDto> {
        val allChildren = firstChildren.toMutableList()
        var nextStartIndex = startIndex
        while (nextStartIndex < totalToFetch) {
            val nextPageResult = JellyfinEmbyRepository.fetchItemsPage(
                serverUrl, userId, itemId, accessToken,
                startIndex = nextStartIndex, limit = pageSize,
                sortBy = "ParentIndexNumber,IndexNumber", sortOrder = "Ascending"
            )
            // Cancellation propagates, while any other failure breaks the loop and keeps the
            // partial list.
            nextPageResult.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            val nextPage = nextPageResult.getOrNull() ?: break
            if (nextPage.items.isEmpty()) break
            allChildren += withSeasonArt(detail, seriesPosterTag, nextPage.items)
            nextStartIndex += nextPage.items.size
        }
        return allChildren
    }

    // Seasons of a Series that have no poster of their own inherit the Series's poster.
    private fun withSeasonArt(
        detail: MediaItemDto,
        seriesPosterTag: String?,
        children: List<MediaItemDto>
    ): List<MediaItemDto> {
        // Children are returned unchanged unless the item is a Series with a poster tag.
        if (detail.type != "Series" || seriesPosterTag == null) return children
        return children.map { child ->
            if (child.type != "Season" || child.imageTags?.primary != null || child.seriesPrimaryImageTag != null) {
                child
            } else {
                child.copy(seriesId = child.seriesId ?: detail.id, seriesPrimaryImageTag = seriesPosterTag)
            }
        }
    }

    private fun bindHeader(item: MediaItemDto) {
        binding.title.text = item.name
        // Only the first four characters are used, so an endDate of "2019-05-19T00:00:00" gives
        // "2019".
        val endYear = item.endDate?.take(4)
        val yearRange = when {
            item.productionYear != null && endYear != null -> "${item.productionYear} – $endYear"
            item.productionYear != null -> item.productionYear.toString()
            else -> null
        }
        // Null parts are dropped, so the line reads, for example, "★ 8.7  ·  2011 – 2019  ·  TV-MA
        // ·  Drama, Fantasy". The rating is formatted in the default locale.
        binding.meta.text = listOfNotNull(
            item.communityRating?.let { "★ %.1f".format(it) },
            yearRange,
            item.officialRating,
            item.genres?.joinToString(", ")
        ).joinToString("  ·  ")
        binding.summary.text = item.overview ?: ""

        // When no URL can be built, loading is skipped and the view keeps its current image.
        JellyfinEmbyRepository.imageUrl(serverUrl, item.id, accessToken, item.imageTags?.primary)
            ?.let { binding.poster.load(it) { crossfade(true) } }
        JellyfinEmbyRepository.backdropUrl(serverUrl, item.id, accessToken, item.backdropImageTags)
            ?.let { binding.backdrop.load(it) { crossfade(true) } }
    }

    fun showWatchedToggleDialog(item: MediaItemDto) {
        // A missing userData or played flag counts as unwatched, so the dialog offers "Mark
        // Watched".
        val isPlayed = item.userData?.played == true
        AlertDialog.Builder(this)
            .setTitle(item.name)
            .setItems(arrayOf(if (isPlayed) "Mark Unwatched" else "Mark Watched")) { _, _ ->
                lifecycleScope.launch {
                    val result = if (isPlayed) {
                        JellyfinEmbyRepository.markUnwatched(serverUrl, userId, item.id, accessToken)
                    } else {
                        JellyfinEmbyRepository.markWatched(serverUrl, userId, item.id, accessToken)
                    }
                    // A successful change reloads the whole screen. The episode branch keeps the
                    // scroll position across that reload.
                    if (result.isSuccess) load()
                    result.exceptionOrNull()?.let { e ->
                        Toast.makeText(this@EmbyItemDetailActivity, e.message ?: "Couldn't update watched status.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun onChildClick(item: MediaItemDto) {
        // Containers open another detail screen and playable leaves start playback. Season, Series
        // and BoxSet reopen this activity for the child.
        when (item.type) {
            "MusicArtist" -> startActivity(EmbyArtistDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "MusicAlbum" -> startActivity(EmbyAlbumDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "Audio", "Video", "Episode", "MusicVideo" -> playItem(item)
            "Movie" -> startActivity(EmbyMovieDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "Season", "Series", "BoxSet" -> startActivity(intent(this, serverUrl, accessToken, userId, item.id))
            else -> {
                // Any other folder type opens in this screen; other leaf types aren't supported.
                if (item.isFolder) {
                    // Each opened folder stacks a new instance of this screen, and the current one
                    // is not finished.
                    startActivity(intent(this, serverUrl, accessToken, userId, item.id))
                } else {
                    Log.w("EmbyItemDetail", "Unhandled leaf item type=${item.type} name=${item.name}")
                    Toast.makeText(this, "Can't open this item yet.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun playItem(item: MediaItemDto) {
        val streamUrl = JellyfinEmbyRepository.streamUrl(serverUrl, item.id, accessToken)
        val displayTitle = if (item.type == "Episode") {
            // Episodes get a label built from the series name, season and episode numbers, and the
            // episode name, while other items use their plain name.
            formatEpisodeLabel(item.seriesName, item.parentIndexNumber, item.indexNumber, item.name)
        } else {
            item.name
        }
        // Ticks count 100 nanoseconds each, so dividing by 10,000 gives milliseconds: 600,000,000
        // ticks resumes at 60,000 ms.
        val positionTicks = item.userData?.playbackPositionTicks ?: 0L
        PlayerChannelQueue.clear()
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("url", streamUrl)
            putExtra("name", displayTitle)
            putExtra("vod_key", "emby_${item.id}")
            putExtra("resume_position", positionTicks / 10_000L)
            putExtra("emby_server_url", serverUrl)
            putExtra("emby_token", accessToken)
            putExtra("emby_item_id", item.id)
            putExtra("emby_user_id", userId)
        })
    }

    /**
     * The loading indicator is left alone here, so every caller hides it first.
     */
    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_ITEM_ID = "item_id"

        /**
         * The extra keys are private, so this factory is the way to build an Intent whose extras
         * match what onCreate reads.
         */
        fun intent(context: Context, serverUrl: String, accessToken: String, userId: String, itemId: String): Intent =
            Intent(context, EmbyItemDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_ITEM_ID, itemId)
    }
}
