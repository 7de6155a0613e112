/*
 * Shows the contents of one Plex collection as a poster grid, where a child may be a movie, show,
 * artist, album, nested collection, track or episode. onCreate reads the server URL, token,
 * collection key and title from the launching Intent, then load() fetches the children through
 * PlexRepository and binds them to a PlexPosterAdapter. A tap sends each child to its detail
 * screen or the player by type. A long press flips the child's watched state, and on success
 * load() runs again to refresh the grid. The companion intent() builder is the matching way to
 * start this screen.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.alroro.dinotv.databinding.ActivityPlexCollectionDetailBinding
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.launch

// Browses a Plex collection. Children can be movies, shows, music or even
// nested sub-collections, so this shows a generic poster grid and routes each
// item to the right detail/player screen.
class PlexCollectionDetailActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityPlexCollectionDetailBinding

    /**
     * The next three fields are set once in onCreate from Intent extras. A missing extra becomes
     * an empty string, never null, so every later repository call and Intent receives a non-null
     * value.
     */
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var collectionKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        viewBinding = ActivityPlexCollectionDetailBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        collectionKey = intent.getStringExtra(EXTRA_RATING_KEY).orEmpty()

        viewBinding.title.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        // The header is pinned before the first load, so the layout is fixed by the time results
        // are bound.
        pinHeaderForTv()
        load()
    }

    // On TV, clears the header's scroll flags so it stays pinned in place.
    private fun pinHeaderForTv() {
        // Only the "tv" mode changes anything. In other modes the header keeps the scroll flags
        // set in the layout.
        if (DeviceProfile.effectiveMode(this) != "tv") return
        // The params are written back with the setter so the changed scroll flags take effect on
        // the view.
        val layoutParams = viewBinding.headerContent.layoutParams as AppBarLayout.LayoutParams
        layoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        viewBinding.headerContent.layoutParams = layoutParams
    }

    /**
     * Called from onCreate and again after each successful watched toggle, so each step here must
     * be safe to repeat on a grid that is already bound.
     */
    private fun load() {
        viewBinding.loading.visibility = View.VISIBLE
        viewBinding.emptyState.visibility = View.GONE

        // The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // before the fetch returns.
        lifecycleScope.launch {
            val result = PlexRepository.fetchChildren(serverUrl, collectionKey, accessToken)
            // On success the column count is set from screen width. Wide screens
            // (configuration.screenWidthDp at least 600) use (widthDp − 48) / 150 with a floor of
            // 3, so 960dp gives 6. Narrower screens use (widthDp − 48) / 120 clamped to 2..4, so
            // 411dp gives 3 and 700dp would be capped at 4.
            result.fold(
                onSuccess = { children ->
                    viewBinding.loading.visibility = View.GONE
                    viewBinding.subtitle.text =
                        "${children.size} item" + if (children.size == 1) "" else "s"
                    if (children.isEmpty()) {
                        // The subtitle has already been set to "0 items" before this message is
                        // shown.
                        showEmpty("This collection is empty.")
                        // Returning here leaves the grid's old layout manager and adapter, if any,
                        // in place.
                        return@fold
                    }
                    val density = resources.displayMetrics.density
                    val screenWidthDp = resources.displayMetrics.widthPixels / density
                    val isWideScreen = resources.configuration.screenWidthDp >= 600
                    val columns = if (isWideScreen) {
                        (((screenWidthDp - 48) / 150).toInt()).coerceAtLeast(3)
                    } else {
                        (((screenWidthDp - 48) / 120).toInt()).coerceIn(2, 4)
                    }
                    viewBinding.childGrid.layoutManager = GridLayoutManager(this@PlexCollectionDetailActivity, columns)
                    while (viewBinding.childGrid.itemDecorationCount > 0) {
                        // load() can run more than once, so old spacing decorations are removed
                        // before adding one. Otherwise each reload would stack another gap.
                        viewBinding.childGrid.removeItemDecorationAt(0)
                    }
                    viewBinding.childGrid.addItemDecoration(
                        GridSpacingItemDecoration(columns, (10 * density).toInt())
                    )
                    viewBinding.childGrid.adapter = PlexPosterAdapter(
                        items = children,
                        serverUrl = serverUrl,
                        accessToken = accessToken,
                        gridMode = true,
                        onLongClick = ::showWatchedToggleDialog,
                        onClick = ::onItemClick,
                    )
                },
                onFailure = { error ->
                    viewBinding.loading.visibility = View.GONE
                    showEmpty(error.message ?: "Couldn't load this collection.")
                }
            )
        }
    }

    // Routes a tapped child to the right destination based on its type. A
    // nested collection opens this same screen again (fresh instance).
    private fun onItemClick(item: PlexMetadataDto) {
        // Matching is on the raw type string. A "collection" opens a new instance of this screen
        // with the child's key and title. Any type not listed only shows a toast.
        when (item.type) {
            "movie" -> startActivity(
                PlexMovieDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey)
            )
            "show" -> startActivity(
                PlexShowDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey)
            )
            "artist" -> startActivity(
                PlexArtistDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey)
            )
            "album" -> startActivity(
                PlexAlbumDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey)
            )
            "collection" -> startActivity(
                intent(this, serverUrl, accessToken, item.ratingKey, item.title)
            )
            "track", "episode" -> playItem(item)
            else -> Toast.makeText(
                this, "Browsing this title isn't supported yet.", Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Plays a track or episode directly in the player.
    private fun playItem(item: PlexMetadataDto) {
        // The spinner stays visible until the playback fetch finishes either way.
        viewBinding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The player receives stream, resume and marker data from this result. Intro, credits
            // and episode-index values that are null are sent as -1, so the player gets a number
            // for every key.
            val result = PlexRepository.fetchPlaybackInfo(serverUrl, item.ratingKey, accessToken)
            result.fold(
                onSuccess = { info ->
                    viewBinding.loading.visibility = View.GONE
                    val displayName = if (item.type == "episode") {
                        // For an episode the show's title (grandparentTitle) is shown in
                        // preference to the episode title. If it is null, the playback info's
                        // title is used.
                        item.grandparentTitle ?: info.title
                    } else {
                        info.title
                    }
                    PlayerChannelQueue.clear()
                    startActivity(
                        Intent(this@PlexCollectionDetailActivity, PlayerActivity::class.java)
                            .putExtra("url", info.streamUrl)
                            .putExtra("name", displayName)
                            .putExtra("vod_key", "plex_${item.ratingKey}")
                            .putExtra("resume_position", info.resumePositionMs)
                            .putExtra("plex_server_url", serverUrl)
                            .putExtra("plex_token", accessToken)
                            .putExtra("plex_rating_key", item.ratingKey)
                            .putExtra("plex_intro_start", info.introStartMs ?: -1L)
                            .putExtra("plex_intro_end", info.introEndMs ?: -1L)
                            .putExtra("plex_credits_start", info.creditsStartMs ?: -1L)
                            .putExtra("plex_credits_end", info.creditsEndMs ?: -1L)
                            .putExtra("plex_season_key", info.seasonRatingKey)
                            .putExtra("plex_episode_index", info.episodeIndex ?: -1)
                    )
                },
                onFailure = { error ->
                    viewBinding.loading.visibility = View.GONE
                    Toast.makeText(
                        this@PlexCollectionDetailActivity,
                        error.message ?: "Couldn't play this title.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        }
    }

    // Offers to mark an item watched or unwatched, then reloads the grid.
    private fun showWatchedToggleDialog(item: PlexMetadataDto) {
        // Episodes are titled by their show when grandparentTitle is present, the same way
        // playItem names them.
        val displayTitle = if (item.type == "episode") {
            item.grandparentTitle ?: item.title
        } else {
            item.title
        }
        // A null viewCount counts as unwatched, so the dialog offers "Mark as Watched".
        val alreadyWatched = (item.viewCount ?: 0) > 0
        val action = if (alreadyWatched) "Mark as Unwatched" else "Mark as Watched"
        // The dialog has a single list entry, either mark watched or mark unwatched, plus Cancel.
        AlertDialog.Builder(this)
            .setTitle(displayTitle)
            .setItems(arrayOf(action)) { _, _ ->
                lifecycleScope.launch {
                    // The branch uses alreadyWatched as it was when the dialog opened, not a
                    // freshly fetched state.
                    val toggleResult = if (alreadyWatched) {
                        PlexRepository.markUnwatched(serverUrl, item.ratingKey, accessToken)
                    } else {
                        PlexRepository.markWatched(serverUrl, item.ratingKey, accessToken)
                    }
                    // Success reloads the whole collection rather than patching one item, so the
                    // grid picks up the server's new view counts. Failure only shows a toast and
                    // leaves the grid as it was.
                    toggleResult.fold(
                        onSuccess = { load() },
                        onFailure = { error ->
                            Toast.makeText(
                                this@PlexCollectionDetailActivity,
                                error.message ?: "Couldn't update this title.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    )
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Only reveals the message. Callers hide the spinner themselves, and load() hides the message
     * again on its next run.
     */
    private fun showEmpty(message: String) {
        viewBinding.emptyState.text = message
        viewBinding.emptyState.visibility = View.VISIBLE
    }

    /**
     * The keys are private, so intent() is the only place in this file that sets these extras.
     */
    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_RATING_KEY = "rating_key"
        private const val EXTRA_TITLE = "title"

        /**
         * Builds the Intent that onCreate reads. The title fills the header directly, so no fetch
         * is needed to show it.
         */
        fun intent(context: Context, serverUrl: String, accessToken: String, ratingKey: String, title: String) =
            Intent(context, PlexCollectionDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_RATING_KEY, ratingKey)
                .putExtra(EXTRA_TITLE, title)
    }
}
