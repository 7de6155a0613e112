/*
 * Shows one Plex season: a header from the season's own metadata and a scrollable list of its
 * episodes. Callers build the launch Intent with the companion `intent`, and `onCreate` reads back
 * the server URL, token and season key it carries. `load` fills the header and list and runs again
 * after each watched-state change. The adapter's two callbacks lead to `showWatchedToggleDialog`
 * and to `playEpisode`, which fetches playback info and starts `PlayerActivity`. `seasonNumber` is
 * set by `load` and read by `playEpisode`, so it stays null when the season metadata fetch fails.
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
import androidx.recyclerview.widget.LinearLayoutManager

import coil.load

import com.alroro.dinotv.databinding.ActivityPlexSeasonDetailBinding
import com.google.android.material.appbar.AppBarLayout

import kotlinx.coroutines.launch

/**
 * Shows a Plex season's header and episode list. An episode can be played in [PlayerActivity]
 * or marked watched/unwatched.
 */
class PlexSeasonDetailActivity : AppCompatActivity() {

    /**
     * Assigned in `onCreate` before any other method touches the views.
     */
    private lateinit var binding: ActivityPlexSeasonDetailBinding
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var seasonRatingKey: String
    /**
     * Set only when the season metadata loads; while null, episode labels get no season number and
     * the player receives -1.
     */
    private var seasonNumber: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityPlexSeasonDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // `orEmpty` turns a missing extra into an empty string, so the three lateinit fields are
        // always initialised once `onCreate` has run.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        seasonRatingKey = intent.getStringExtra(EXTRA_RATING_KEY).orEmpty()

        // Runs before `load`, so the header is pinned before any content fills it.
        pinHeaderForTv()
        load()
    }

    /**
     * Stops the header inside the `AppBarLayout` from scrolling off-screen on TV.
     */
    private fun pinHeaderForTv() {
        // Any mode other than "tv" keeps the scroll flags from the layout.
        if (DeviceProfile.effectiveMode(this) != "tv") return

        val lp = binding.headerContent.layoutParams as AppBarLayout.LayoutParams
        // With no scroll flags the view no longer scrolls with the `AppBarLayout`; the params are
        // assigned back so the view picks up the change.
        lp.scrollFlags = 0
        binding.headerContent.layoutParams = lp

    }

    /**
     * Shows the spinner and hides any earlier empty message, then does both fetches in a coroutine
     * tied to the activity's lifecycle.
     */
    private fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE
        lifecycleScope.launch {
            // The season's own metadata fills the header; the episode list comes from
            // `fetchChildren` below.
            val seasonDetail = PlexRepository.fetchMetadataItem(serverUrl, seasonRatingKey, accessToken).getOrNull()
            // `getOrNull` drops a failed metadata fetch without a message; the header keeps its
            // current content and the episode fetch still runs.
            if (seasonDetail != null) {
                seasonNumber = seasonDetail.index
                binding.title.text = seasonDetail.title
                binding.summary.text = seasonDetail.summary.orEmpty()
                val posterUrl = PlexRepository.imageUrl(serverUrl, seasonDetail.thumb, accessToken)
                // `imageUrl` may give null, for example when the item has no `thumb`; then no
                // image is requested.
                if (posterUrl != null) {
                    binding.poster.load(posterUrl) { crossfade(true) }
                }
                // Season-level `art`, when present, becomes the backdrop.
                val backdropUrl = PlexRepository.imageUrl(serverUrl, seasonDetail.art, accessToken)
                if (backdropUrl != null) {
                    binding.backdrop.load(backdropUrl) { crossfade(true) }
                }
            }

            // Runs after the metadata fetch finishes, so the header is filled before the list
            // appears.
            val result = PlexRepository.fetchChildren(serverUrl, seasonRatingKey, accessToken)
            result.onSuccess { episodes ->
                binding.loading.visibility = View.GONE
                // On an empty result the adapter is not replaced and only the message is shown.
                if (episodes.isEmpty()) {
                    showEmpty("No episodes found for this season.")
                    return@onSuccess
                }
                // Keep the list's scroll position across reloads: save the old layout manager's
                // state and restore it onto the fresh one after the new adapter is set.
                val layoutManager = binding.episodeList.layoutManager as? LinearLayoutManager
                val scrollState = layoutManager?.onSaveInstanceState()
                // On the first load there is no earlier layout manager, so `scrollState` is null
                // and the list starts at the top.
                binding.episodeList.layoutManager = LinearLayoutManager(this@PlexSeasonDetailActivity)
                binding.episodeList.adapter = PlexEpisodeAdapter(
                    episodes,
                    serverUrl,
                    accessToken,
                    ::showWatchedToggleDialog,
                    ::playEpisode,
                )
                if (scrollState != null) {
                    (binding.episodeList.layoutManager as LinearLayoutManager).onRestoreInstanceState(scrollState)
                }
            }.onFailure { e ->
                binding.loading.visibility = View.GONE
                // The exception's own message is shown when it has one; otherwise the fixed
                // fallback text is used.
                showEmpty(e.message ?: "Couldn't load episodes for this season.")
            }
        }
    }

    /**
     * Offers a per-title mark watched/unwatched option, then reloads the list.
     */
    private fun showWatchedToggleDialog(item: PlexMetadataDto) {
        // A null or zero `viewCount` counts as unwatched; for example, `viewCount` 3 gives
        // watched, so the only option is "Mark as Unwatched".
        val watched = (item.viewCount ?: 0) > 0
        val options = arrayOf(if (watched) "Mark as Unwatched" else "Mark as Watched")
        // The dialog has a single option, so the click handler ignores which index was tapped.
        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setItems(options) { _, _ ->
                lifecycleScope.launch {
                    val result = if (watched) {
                        PlexRepository.markUnwatched(serverUrl, item.ratingKey, accessToken)
                    } else {
                        PlexRepository.markWatched(serverUrl, item.ratingKey, accessToken)
                    }
                    result.onSuccess {
                        // A full reload rebuilds the adapter with the new `viewCount`, and the
                        // saved scroll state keeps the list in place.
                        load()
                    }.onFailure { e ->
                        Toast.makeText(
                            this@PlexSeasonDetailActivity,
                            e.message ?: "Couldn't update this title.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Shows the spinner while the playback info is fetched; both outcomes hide it again.
     */
    private fun playEpisode(episode: PlexMetadataDto) {
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            PlexRepository.fetchPlaybackInfo(serverUrl, episode.ratingKey, accessToken)
                .onSuccess { playback ->
                    binding.loading.visibility = View.GONE
                    // The player's channel queue is emptied before an episode is launched.
                    PlayerChannelQueue.clear()
                    // Absent values become -1 or -1L. The `vod_key` is "plex_" plus the rating
                    // key, so key "512" gives "plex_512". The season key falls back to this
                    // activity's key, and the episode index falls back to the episode's own index
                    // and then to -1.
                    startActivity(
                        Intent(this@PlexSeasonDetailActivity, PlayerActivity::class.java)
                            .putExtra("url", playback.streamUrl)
                            .putExtra(
                                "name",
                                formatEpisodeLabel(
                                    episode.grandparentTitle,
                                    seasonNumber,
                                    episode.index,
                                    episode.title,
                                ),
                            )
                            .putExtra("plex_season_number", seasonNumber ?: -1)
                            .putExtra("vod_key", "plex_" + episode.ratingKey)
                            .putExtra("resume_position", playback.resumePositionMs)
                            .putExtra("plex_server_url", serverUrl)
                            .putExtra("plex_token", accessToken)
                            .putExtra("plex_rating_key", episode.ratingKey)
                            // Intro/credits marker times; -1 means no marker of that type.
                            .putExtra("plex_intro_start", playback.introStartMs ?: -1L)
                            .putExtra("plex_intro_end", playback.introEndMs ?: -1L)
                            .putExtra("plex_credits_start", playback.creditsStartMs ?: -1L)
                            .putExtra("plex_credits_end", playback.creditsEndMs ?: -1L)
                            .putExtra("plex_season_key", playback.seasonRatingKey ?: seasonRatingKey)
                            // Fall back to the episode's own index when the playback info has none.
                            .putExtra("plex_episode_index", playback.episodeIndex ?: episode.index ?: -1)
                    )
                }
                .onFailure { e ->
                    binding.loading.visibility = View.GONE
                    // Uses a long toast, unlike the short one for a failed watched update.
                    Toast.makeText(this@PlexSeasonDetailActivity, e.message ?: "Couldn't play this episode.", Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Does not touch the spinner; each caller hides it first.
     */
    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    /**
     * The extra keys are private, so other code should go through `intent`, which uses the same
     * keys that `onCreate` reads.
     */
    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_RATING_KEY = "rating_key"

        /**
         * Builds the Intent this activity expects; `onCreate` reads the three values back under
         * the same keys.
         */
        fun intent(context: Context, serverUrl: String, accessToken: String, ratingKey: String): Intent =
            Intent(context, PlexSeasonDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_RATING_KEY, ratingKey)
    }
}
