/*
 * Shows one Plex album's header and track list, and starts playback of a chosen track. onCreate
 * reads the server URL, token and album key from the extras that the companion's intent() writes,
 * then calls load(). load() fetches the album metadata for the header and artwork, then fetches
 * the album's children as tracks, one after the other in one coroutine. Tapping a track calls
 * playTrack, which requests playback info and then opens PlayerActivity with the stream URL and
 * Plex identifiers.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.alroro.dinotv.databinding.ActivityPlexAlbumDetailBinding
import kotlinx.coroutines.launch

/** Shows a Plex album's tracks; tapping a track plays it. */
class PlexAlbumDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlexAlbumDetailBinding
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var albumRatingKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityPlexAlbumDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string instead of null, so all three lateinit fields
        // are always set before load() reads them.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        albumRatingKey = intent.getStringExtra(EXTRA_RATING_KEY).orEmpty()

        load()
    }

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE
        lifecycleScope.launch {
            // A failed metadata request is ignored: the header keeps its layout defaults and the
            // track request below still runs.
            PlexRepository.fetchMetadataItem(serverUrl, albumRatingKey, accessToken).getOrNull()?.let { album ->
                binding.title.text = album.title
                // Example: grandparentTitle "Artist" and year 1999 give "Artist · 1999"; a null
                // grandparentTitle or a year of 0 drops that part.
                binding.meta.text = listOfNotNull(
                    album.grandparentTitle,
                    album.year.takeIf { it > 0 }?.toString()
                ).joinToString(" · ")
                PlexRepository.imageUrl(serverUrl, album.thumb, accessToken)
                    ?.let { binding.poster.load(it) { crossfade(true) } }
                // The backdrop uses the thumb when the album has no art; when imageUrl returns
                // null, the view is not loaded.
                PlexRepository.imageUrl(serverUrl, album.art ?: album.thumb, accessToken)
                    ?.let { binding.backdrop.load(it) { crossfade(true) } }
            }
            PlexRepository.fetchChildren(serverUrl, albumRatingKey, accessToken)
                .onSuccess { tracks ->
                    binding.loading.visibility = View.GONE
                    // With no tracks, no adapter is set and only the message is shown.
                    if (tracks.isEmpty()) {
                        showEmpty("No tracks found for this album.")
                    } else {
                        binding.trackList.layoutManager = LinearLayoutManager(this@PlexAlbumDetailActivity)
                        binding.trackList.adapter = PlexTrackAdapter(tracks) { playTrack(it) }
                    }
                }
                .onFailure {
                    binding.loading.visibility = View.GONE
                    // The server's error message is shown when present; the fixed text is used
                    // only when the message is null.
                    showEmpty(it.message ?: "Couldn't load tracks for this album.")
                }
        }
    }

    private fun playTrack(track: PlexMetadataDto) {
        // The spinner is hidden again in both the success and the failure branch.
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            PlexRepository.fetchPlaybackInfo(serverUrl, track.ratingKey, accessToken)
                .onSuccess { info ->
                    binding.loading.visibility = View.GONE
                    // Example: "Artist — Song"; with a null grandparentTitle the title is just
                    // "Song".
                    val title = listOfNotNull(track.grandparentTitle, track.title).joinToString(" — ")
                    PlayerChannelQueue.clear()
                    // The season key falls back to the album key. The episode index falls back to
                    // the track's own index, then to -1 when neither is known.
                    startActivity(
                        Intent(this@PlexAlbumDetailActivity, PlayerActivity::class.java)
                            .putExtra("url", info.streamUrl)
                            .putExtra("name", title)
                            .putExtra("vod_key", "plex_${track.ratingKey}")
                            // Start playback from the beginning.
                            .putExtra("resume_position", 0L)
                            .putExtra("plex_server_url", serverUrl)
                            .putExtra("plex_token", accessToken)
                            .putExtra("plex_rating_key", track.ratingKey)
                            .putExtra("plex_season_key", info.seasonRatingKey ?: albumRatingKey)
                            .putExtra("plex_episode_index", info.episodeIndex ?: track.index ?: -1)
                    )
                }
                .onFailure {
                    binding.loading.visibility = View.GONE
                    Toast.makeText(
                        this@PlexAlbumDetailActivity,
                        it.message ?: "Couldn't play this track.",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }

    /**
     * The spinner and track list are not changed here; callers hide the spinner themselves.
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
         * Uses the same private extra keys that onCreate reads, so callers should build the launch
         * Intent through this function.
         */
        fun intent(context: Context, serverUrl: String, accessToken: String, ratingKey: String): Intent =
            Intent(context, PlexAlbumDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_RATING_KEY, ratingKey)
    }
}
