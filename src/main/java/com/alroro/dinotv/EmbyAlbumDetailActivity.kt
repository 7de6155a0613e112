/*
 * Shows one Emby album and lets the user play its tracks. Callers build the launch Intent with the
 * companion intent(), and onCreate copies its four extras into fields before calling load().
 * load() runs two requests in turn inside lifecycleScope: first the item detail for the header,
 * then the album's children sorted by IndexNumber ascending for the track list. Each row is bound
 * to playTrack, which starts PlayerActivity with a stream URL and the Emby server, token and item
 * id.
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
import com.alroro.dinotv.databinding.ActivityEmbyAlbumDetailBinding
import kotlinx.coroutines.launch

/**
 * Read-only Emby album page: shows album art, metadata, and track list.
 * Track rows play directly via PlayerActivity.
 */
class EmbyAlbumDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmbyAlbumDetailBinding
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var userId: String
    private lateinit var albumId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityEmbyAlbumDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // orEmpty turns any missing extra into an empty string, so every lateinit field is set
        // before load() reads it.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        albumId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()

        load()
    }

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        binding.emptyState.visibility = View.GONE

        lifecycleScope.launch {
            // getOrNull drops a failed detail request, so the header stays blank while the track
            // request still runs.
            val detail = JellyfinEmbyRepository
                .fetchItemDetail(serverUrl, userId, albumId, accessToken).getOrNull()

            if (detail != null) {
                binding.title.text = detail.name
                // Null parts are skipped, so seriesName "A" and productionYear 1999 give "A ·
                // 1999", and both null give empty text.
                binding.meta.text = listOfNotNull(detail.seriesName, detail.productionYear?.toString())
                    .joinToString(" · ")
                // When imageUrl or backdropUrl returns null, that image view is left unloaded.
                JellyfinEmbyRepository.imageUrl(serverUrl, detail.id, accessToken, detail.imageTags?.primary)
                    ?.let { binding.poster.load(it) { crossfade(true) } }
                JellyfinEmbyRepository.backdropUrl(serverUrl, detail.id, accessToken, detail.backdropImageTags)
                    ?.let { binding.backdrop.load(it) { crossfade(true) } }
            }

            JellyfinEmbyRepository
                .fetchItems(serverUrl, userId, albumId, accessToken, "IndexNumber", "Ascending")
                .fold(
                    onSuccess = { tracks ->
                        binding.loading.visibility = View.GONE
                        if (tracks.isEmpty()) {
                            // The loading indicator is hidden in both branches, because showEmpty
                            // only touches the empty-state view.
                            showEmpty("No tracks found for this album.")
                        } else {
                            binding.trackList.layoutManager = LinearLayoutManager(this@EmbyAlbumDetailActivity)
                            // The method reference lets the adapter call playTrack with the tapped
                            // MediaItemDto.
                            binding.trackList.adapter = MediaTrackAdapter(tracks, ::playTrack)
                        }
                    },
                    onFailure = {
                        binding.loading.visibility = View.GONE
                        showEmpty(it.message ?: "Couldn't load tracks for this album.")
                    },
                )
        }
    }

    private fun playTrack(track: MediaItemDto) {
        val streamUrl = JellyfinEmbyRepository.streamUrl(serverUrl, track.id, accessToken)
        // A track with seriesName "A" and name "B" is titled "A — B". Without seriesName, only "B"
        // is used.
        val title = listOfNotNull(track.seriesName, track.name).joinToString(" — ")
        // The shared PlayerChannelQueue is cleared before PlayerActivity starts.
        PlayerChannelQueue.clear()
        // resume_position is always 0, so a track always starts from the beginning. vod_key is
        // "emby_" followed by the track id.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", streamUrl)
                .putExtra("name", title)
                .putExtra("vod_key", "emby_${track.id}")
                .putExtra("resume_position", 0L)
                .putExtra("emby_server_url", serverUrl)
                .putExtra("emby_token", accessToken)
                .putExtra("emby_item_id", track.id),
        )
    }

    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    /**
     * The extra keys are private, so other classes must go through intent() to launch this screen
     * with matching keys.
     */
    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_ITEM_ID = "item_id"

        fun intent(
            context: Context,
            serverUrl: String,
            accessToken: String,
            userId: String,
            itemId: String,
        ): Intent =
            Intent(context, EmbyAlbumDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_ITEM_ID, itemId)
    }
}
