/*
 * Shows one Plex artist by reading a server URL, access token and artist key from the launching
 * intent and then running two requests in order inside a lifecycle coroutine. The first request
 * fills the header text and the poster and backdrop images. The second fills a horizontal row of
 * album posters. If the artist reports no child items, albums are rebuilt from the artist's
 * tracks. Errors and empty results appear in the empty-state view, and tapping an album opens the
 * album detail screen with the same server and token.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.alroro.dinotv.databinding.ActivityPlexArtistDetailBinding
import kotlinx.coroutines.launch

/** The artist's albums, pulled straight from Plex. Tapping an album opens the album detail. */
class PlexArtistDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlexArtistDetailBinding
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var artistRatingKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityPlexArtistDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings rather than null, so all three lateinit fields are
        // set before load() reads them, and the empty values are passed to the requests as they
        // are.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        artistRatingKey = intent.getStringExtra(EXTRA_RATING_KEY).orEmpty()

        load()
    }

    private fun load() {
        // The spinner stays visible across both requests. It is hidden only when the children
        // request finishes or when either request fails.
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE

        lifecycleScope.launch {
            // On failure, return@launch ends the coroutine, so the album request never starts. On
            // success, the children request runs only after the header has been filled.
            PlexRepository.fetchMetadataItem(serverUrl, artistRatingKey, accessToken).fold(
                onSuccess = { item ->
                    binding.title.text = item.title
                    binding.meta.text = item.genre.joinToString(", ") { it.tag }
                    binding.summary.text = item.summary.orEmpty()
                    PlexRepository.imageUrl(serverUrl, item.thumb, accessToken)?.let { url ->
                        binding.poster.load(url) { crossfade(true) }
                    }
                    PlexRepository.imageUrl(serverUrl, item.art, accessToken)?.let { url ->
                        binding.backdrop.load(url) { crossfade(true) }
                    }
                    Log.w(
                        "PlexArtistDetail",
                        "loaded artist: ratingKey=$artistRatingKey title=\"${item.title}\" type=${item.type} childCount=${item.childCount}"
                    )
                },
                onFailure = {
                    binding.loading.visibility = View.GONE
                    showEmpty(it.message ?: "Couldn't load this artist.")
                    return@launch
                }
            )

            PlexRepository.fetchChildren(serverUrl, artistRatingKey, accessToken).fold(
                onSuccess = { children ->
                    Log.w(
                        "PlexArtistDetail",
                        "fetchChildren for ratingKey=$artistRatingKey returned ${children.size} albums -> " +
                            children.joinToString { "${it.title}[key=${it.ratingKey}]" }
                    )
                    binding.loading.visibility = View.GONE
                    val albums: List<PlexMetadataDto> = if (children.isNotEmpty()) {
                        children
                    } else {
                        // No children: rebuild the album list from the parentRatingKeys of every
                        // track the artist has, resolved back to album metadata.
                        val leaves = PlexRepository.fetchAllLeaves(serverUrl, artistRatingKey, accessToken)
                            .getOrDefault(emptyList())
                        // Tracks with a null parentRatingKey are dropped, and distinct collapses
                        // tracks from the same album. For example, 12 tracks spread over 3 albums
                        // give 3 keys and therefore 3 metadata requests.
                        val albumKeys = leaves.mapNotNull { it.parentRatingKey }.distinct()
                        Log.w(
                            "PlexArtistDetail",
                            "fetchChildren returned 0 for ratingKey=$artistRatingKey; falling back to allLeaves -> " +
                                "${leaves.size} tracks across ${albumKeys.size} album(s)"
                        )
                        // The metadata requests run one after another. An album whose request
                        // fails is dropped without a message through getOrNull.
                        albumKeys.mapNotNull { albumKey ->
                            PlexRepository.fetchMetadataItem(serverUrl, albumKey, accessToken).getOrNull()
                        }
                    }
                    if (albums.isEmpty()) {
                        showEmpty("No albums found for this artist.")
                    } else {
                        // The layout manager and adapter are set only when at least one album
                        // exists. Otherwise the row is left without an adapter.
                        binding.albumsRow.layoutManager = LinearLayoutManager(
                            this@PlexArtistDetailActivity, LinearLayoutManager.HORIZONTAL, false
                        )
                        binding.albumsRow.adapter = PlexPosterAdapter(
                            albums, serverUrl, accessToken, onClick = ::openAlbum
                        )
                    }
                },
                onFailure = {
                    binding.loading.visibility = View.GONE
                    showEmpty(it.message ?: "Couldn't load albums for this artist.")
                }
            )
        }
    }

    /**
     * The album screen receives the same server URL and token, plus the tapped album's own
     * ratingKey.
     */
    private fun openAlbum(album: PlexMetadataDto) {
        startActivity(PlexAlbumDetailActivity.intent(this, serverUrl, accessToken, album.ratingKey))
    }

    /**
     * This leaves the spinner untouched, so each caller hides it first.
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
         * This builds the only intent whose extras onCreate reads back. The extra keys are
         * private, so callers must go through this function.
         */
        fun intent(context: Context, serverUrl: String, accessToken: String, ratingKey: String): Intent =
            Intent(context, PlexArtistDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_RATING_KEY, ratingKey)
    }
}
