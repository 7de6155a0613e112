/*
 * Shows the details of one Plex show. Data flows from the companion's intent() extras into three
 * lateinit fields in onCreate, and load() reads those fields. load() runs a coroutine that first
 * fetches the show's metadata and fills the header views, then fetches its children and binds them
 * to a horizontal poster row. Tapping a poster opens that season. Long-pressing a poster offers a
 * watched toggle, and a successful toggle calls load() again to refresh the whole screen.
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
import com.alroro.dinotv.databinding.ActivityPlexShowDetailBinding
import kotlinx.coroutines.launch

/**
 * Shows a Plex show's poster, summary, and season list. Each season opens
 * [PlexSeasonDetailActivity].
 */
class PlexShowDetailActivity : AppCompatActivity() {

    /**
     * Set once in onCreate, before load() reads it.
     */
    private lateinit var binding: ActivityPlexShowDetailBinding
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var showRatingKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityPlexShowDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string instead of throwing, so any problem only shows
        // up later as a failed fetch.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        showRatingKey = intent.getStringExtra(EXTRA_RATING_KEY).orEmpty()

        // Must run after the three fields above are assigned.
        load()
    }

    private fun load() {
        // Both flags are reset because load() also runs again after a watched toggle, and an
        // earlier empty message must not stay on screen.
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE
        lifecycleScope.launch {
            val detailResult = PlexRepository.fetchMetadataItem(serverUrl, showRatingKey, accessToken)
            detailResult.onFailure {
                binding.loading.visibility = View.GONE
                showEmpty(it.message ?: "Couldn't load this show.")
                // Leaving the coroutine here means the seasons are never requested when the show
                // itself failed to load.
                return@launch
            }

            val show = detailResult.getOrThrow()
            binding.title.text = show.title
            // For example, year 2019 with genres Drama and Comedy gives "2019 · Drama, Comedy". A
            // year of 0 with no genres gives an empty string.
            val meta = listOfNotNull(
                show.year.takeIf { it > 0 }?.toString(),
                show.genre.joinToString(", ") { g -> g.tag }.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            binding.meta.text = meta
            binding.summary.text = show.summary.orEmpty()
            // A null URL skips loading, so the view keeps whatever image it already had.
            PlexRepository.imageUrl(serverUrl, show.thumb, accessToken)
                ?.also { binding.poster.load(it) { crossfade(true) } }
            PlexRepository.imageUrl(serverUrl, show.art, accessToken)
                ?.also { binding.backdrop.load(it) { crossfade(true) } }

            val leafCount = show.leafCount ?: 0
            val viewedLeaves = show.viewedLeafCount ?: 0
            // Shown only when every episode is viewed, for example 10 of 10. With a leaf count of
            // 0 it stays hidden.
            binding.watchedLabel.visibility =
                if (leafCount > 0 && viewedLeaves >= leafCount) View.VISIBLE else View.GONE

            // Requested only after the show details succeed, so the two calls never run in
            // parallel.
            val seasons = PlexRepository.fetchChildren(serverUrl, showRatingKey, accessToken)
            seasons.fold(
                onSuccess = { list ->
                    binding.loading.visibility = View.GONE
                    if (list.isEmpty()) {
                        showEmpty("No seasons found for this show.")
                    } else {
                        // A new layout manager and adapter are built on every load, so a reload
                        // replaces the previous row completely.
                        binding.seasonsRow.layoutManager = LinearLayoutManager(
                            this@PlexShowDetailActivity,
                            LinearLayoutManager.HORIZONTAL,
                            false,
                        )
                        binding.seasonsRow.adapter = PlexPosterAdapter(
                            items = list,
                            serverUrl = serverUrl,
                            accessToken = accessToken,
                            onLongClick = ::showWatchedToggleDialog,
                            onClick = ::openSeason,
                        )
                    }
                },
                onFailure = {
                    binding.loading.visibility = View.GONE
                    showEmpty(it.message ?: "Couldn't load seasons for this show.")
                },
            )
        }
    }

    private fun showWatchedToggleDialog(item: PlexMetadataDto) {
        // Any view count above zero counts as watched, so the dialog offers the reverse action.
        val alreadyWatched = (item.viewCount ?: 0) > 0
        // With a single option, the click handler can ignore which index was picked.
        val labels = arrayOf(if (alreadyWatched) "Mark as Unwatched" else "Mark as Watched")
        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setItems(labels) { _, _ ->
                lifecycleScope.launch {
                    val result = if (alreadyWatched) {
                        PlexRepository.markUnwatched(serverUrl, item.ratingKey, accessToken)
                    } else {
                        PlexRepository.markWatched(serverUrl, item.ratingKey, accessToken)
                    }
                    result.fold(
                        onSuccess = { load() },
                        onFailure = {
                            Toast.makeText(
                                this@PlexShowDetailActivity,
                                it.message ?: "Couldn't update this title.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                    )
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openSeason(season: PlexMetadataDto) {
        startActivity(
            PlexSeasonDetailActivity.intent(this, serverUrl, accessToken, season.ratingKey)
        )
    }

    /**
     * Does not hide the loading indicator, so every caller hides it first.
     */
    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_RATING_KEY = "rating_key"

        /**
         * Writes the same keys that onCreate reads. Because the keys are private, callers have to
         * build the intent through this function.
         */
        fun intent(
            context: Context,
            serverUrl: String,
            accessToken: String,
            ratingKey: String,
        ): Intent = Intent(context, PlexShowDetailActivity::class.java)
            .putExtra(EXTRA_SERVER_URL, serverUrl)
            .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
            .putExtra(EXTRA_RATING_KEY, ratingKey)
    }
}
