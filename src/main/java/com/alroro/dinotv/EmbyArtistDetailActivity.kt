/*
 * Shows one artist from a Jellyfin/Emby server: its name, genres, summary, poster and backdrop,
 * plus a horizontal row of its albums. The server URL, token, user id and artist id arrive as
 * extras written by the companion's intent builder. One coroutine then fetches the detail and the
 * album list in order. Tapping an album opens the album detail screen with the same credentials.
 * The loading indicator stays visible until the album fetch finishes.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.alroro.dinotv.databinding.ActivityEmbyArtistDetailBinding
import kotlinx.coroutines.launch

class EmbyArtistDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEmbyArtistDetailBinding
    private var serverUrl = ""
    private var accessToken = ""
    private var userId = ""
    private var artistId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityEmbyArtistDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string rather than null, so later calls always receive
        // non-null values.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        artistId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()

        load()
    }

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE

        lifecycleScope.launch {
            // This runs in the same coroutine as the album fetch, so the album request starts only
            // after the detail call returns. A failed detail call leaves the header views
            // unchanged.
            JellyfinEmbyRepository.fetchItemDetail(serverUrl, userId, artistId, accessToken)
                .onSuccess { detail ->
                    binding.title.text = detail.name
                    // Null genres give empty text, while for example ["Rock", "Pop"] gives "Rock,
                    // Pop".
                    binding.meta.text = detail.genres?.joinToString(", ").orEmpty()
                    binding.summary.text = detail.overview.orEmpty()
                    // Images load only when the repository returns a non-null URL, so an item
                    // without tags keeps its default views.
                    JellyfinEmbyRepository.imageUrl(serverUrl, detail.id, accessToken, detail.imageTags?.primary)
                        ?.let { binding.poster.load(it) { crossfade(true) } }
                    JellyfinEmbyRepository.backdropUrl(serverUrl, detail.id, accessToken, detail.backdropImageTags)
                        ?.let { binding.backdrop.load(it) { crossfade(true) } }
                }

            // The artist id is passed as the id for the item query, and the result is the album
            // list.
            JellyfinEmbyRepository.fetchItems(serverUrl, userId, artistId, accessToken)
                .onSuccess { albums ->
                    binding.loading.visibility = View.GONE
                    if (albums.isEmpty()) {
                        showEmpty("No albums found for this artist.")
                        // Ends the whole coroutine, so no layout manager or adapter is set and the
                        // empty message stays visible.
                        return@launch
                    }
                    binding.albumsRow.layoutManager = LinearLayoutManager(
                        this@EmbyArtistDetailActivity,
                        LinearLayoutManager.HORIZONTAL,
                        false,
                    )
                    // Each poster click calls openAlbum with the tapped item.
                    binding.albumsRow.adapter = MediaPosterAdapter(
                        items = albums,
                        serverUrl = serverUrl,
                        accessToken = accessToken,
                        onClick = ::openAlbum,
                    )
                }
                .onFailure {
                    binding.loading.visibility = View.GONE
                    // The exception's own message is shown when present, and the fixed text only
                    // when it is null.
                    showEmpty(it.message ?: "Couldn't load albums for this artist.")
                }
        }
    }

    private fun openAlbum(album: MediaItemDto) {
        startActivity(EmbyAlbumDetailActivity.intent(this, serverUrl, accessToken, userId, album.id))
    }

    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    companion object {
        /**
         * These keys are shared by the intent builder and onCreate, so both must keep using the
         * same constants.
         */
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_ITEM_ID = "item_id"

        fun intent(context: Context, serverUrl: String, accessToken: String, userId: String, itemId: String): Intent =
            Intent(context, EmbyArtistDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_ITEM_ID, itemId)
    }
}
