/*
 * Shows one movie from a Jellyfin or Emby server and starts its playback or trailer. Other screens
 * build the launch Intent with the companion factory. onCreate reads those extras, restacks the
 * buttons on narrow screens and calls load. load fetches the item in a coroutine, fills the views,
 * sets the track pickers and chooses a trailer source. The stream lists and selected languages are
 * set by setupTrackSelectors, changed by the dialogs and read by playMovie. onResume refetches
 * only after one load has succeeded.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.alroro.dinotv.databinding.ActivityEmbyMovieDetailBinding
import kotlinx.coroutines.launch

/**
 * Reusable Jellyfin/Emby movie detail screen.
 */
class EmbyMovieDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEmbyMovieDetailBinding

    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var userId: String
    private lateinit var itemId: String
    /**
     * Set true only at the very end of a successful load, so a failed first load is not retried
     * when the screen resumes.
     */
    private var hasLoadedOnce = false

    /**
     * A null subtitle language means Off. A subtitle stream with no language is stored as "und".
     * Both values are passed to the player as preferred languages.
     */
    private var selectedAudioLang: String? = null
    private var selectedSubtitleLang: String? = null
    /**
     * Id of the first local trailer item. When it is set it wins over the YouTube trailers.
     */
    private var trailerId: String? = null
    private var trailerYoutubeIds: ArrayList<String> = arrayListOf()

    // Stored for the track selection dialogs
    private var audioStreams: List<MediaStreamDto> = emptyList()
    private var subtitleStreams: List<MediaStreamDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)

        binding = ActivityEmbyMovieDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, so the lateinit fields are always initialized
        // before load uses them.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        itemId = intent.getStringExtra(EXTRA_ITEM_ID).orEmpty()

        // Video and audio info rows are not shown on this screen
        binding.videoInfo.isVisible = false
        binding.audioInfo.isVisible = false

        applyCompactActionButtons()
        load()
    }

    private fun applyCompactActionButtons() {
        // Narrower than 600dp (for example a 411dp phone) stacks the buttons vertically at full
        // width; wider screens keep the inflated layout.
        if (resources.configuration.screenWidthDp >= 600) return

        binding.actionButtonsRow.orientation = LinearLayout.VERTICAL
        binding.playButton.applyFullWidth(topDp = 0)
        binding.trailerButton.applyFullWidth(topDp = 10)
        binding.trackButtonsRow.orientation = LinearLayout.VERTICAL
        (binding.trackButtonsRow.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
        }
        binding.audioButton.applyFullWidth(topDp = 0)
        binding.subtitleButton.applyFullWidth(topDp = 10)
    }

    /**
     * Replaces the view's layout params with fresh LinearLayout ones and converts dp to pixels,
     * truncating: 10dp at density 2.75 gives 27.5, stored as 27px.
     */
    private fun TextView.applyFullWidth(topDp: Int) {
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = (topDp * this@EmbyMovieDetailActivity.resources.displayMetrics.density).toInt()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only actually refetch if we already loaded once before
        if (hasLoadedOnce) load()
    }

    /**
     * Called on create and on each later resume. It shows the spinner, then fetches in
     * lifecycleScope, so the work is cancelled with the activity. Every run rebuilds the views,
     * click listeners, cast adapter and track selections from the fresh item.
     */
    private fun load() {
        binding.loading.isVisible = true
        binding.emptyState.isVisible = false

        lifecycleScope.launch {
            val result = JellyfinEmbyRepository.fetchItemDetail(serverUrl, userId, itemId, accessToken)
            // On failure the spinner is hidden and the error message, or a fixed fallback, is
            // shown; nothing else is filled in.
            result.exceptionOrNull()?.let { error ->
                binding.loading.isVisible = false
                showEmpty(error.message ?: "Couldn't load this title.")
                return@launch
            }

            // Cannot throw here, because the failure case already returned above.
            val item = result.getOrThrow()
            binding.loading.isVisible = false

            // Title
            binding.title.text = item.name

            // Director - hidden when empty
            val director = item.people?.firstOrNull { it.type == "Director" }?.name
            // With no director the text becomes empty, and visibility is then taken from that
            // text.
            binding.director.text = director?.let { "Directed by $it" }.orEmpty()
            binding.director.isVisible = binding.director.text.isNotBlank()

            // Meta row - skip nulls
            binding.meta.text = listOfNotNull(
                item.productionYear?.toString(),
                formatRuntime(item.runTimeTicks),
                item.officialRating,
            ).joinToString("   ")

            // Genres
            binding.genres.text = item.genres?.joinToString(", ").orEmpty()
            binding.genres.isVisible = !item.genres.isNullOrEmpty()

            // Ratings
            val tomatoRating = item.criticRating?.let { "🍅 ${it.toInt()}%" }
            val imdbRating = item.communityRating?.let { "★ %.1f".format(it) }
            binding.ratings.text = listOfNotNull(tomatoRating, imdbRating).joinToString("   ")
            binding.ratings.isVisible = binding.ratings.text.isNotBlank()

            // Summary
            binding.summary.text = item.overview.orEmpty()

            // Poster
            val posterUrl = JellyfinEmbyRepository.imageUrl(serverUrl, item.id, accessToken, item.imageTags?.primary)
            // A null URL starts no image load.
            posterUrl?.let {
                binding.poster.load(it) { crossfade(true) }
            }

            // Backdrop
            val backdropUrl = JellyfinEmbyRepository.backdropUrl(
                serverUrl, item.id, accessToken, item.backdropImageTags
            )
            backdropUrl?.let {
                binding.backdrop.load(it) { crossfade(true) }
            }

            // Watched badge
            binding.watchedLabel.isVisible = item.userData?.played == true

            // Play / Resume button
            val resumeMs = (item.userData?.playbackPositionTicks ?: 0L) / 10_000L
            binding.playButton.text = if (resumeMs > 0L) "▶  Resume" else "▶  Play"
            binding.playButton.setOnClickListener { playMovie(resumeMs) }

            // Audio and Subtitle track selectors
            setupTrackSelectors(item)

            // Cast row
            val cast = item.people?.filter { it.type == "Actor" }.orEmpty()
            if (cast.isNotEmpty()) {
                binding.castHeading.isVisible = true
                binding.castRow.layoutManager =
                    LinearLayoutManager(this@EmbyMovieDetailActivity, RecyclerView.HORIZONTAL, false)
                binding.castRow.adapter = MediaCastAdapter(cast, serverUrl, accessToken)
            } else {
                binding.castHeading.isVisible = false
            }

            // Fetch local trailer and YouTube IDs
            val localTrailerItem = JellyfinEmbyRepository.fetchLocalTrailers(serverUrl, userId, itemId, accessToken).getOrNull()?.firstOrNull()
            trailerId = localTrailerItem?.id

            // distinct drops the same video linked twice in different URL forms, and order follows
            // remoteTrailers.
            trailerYoutubeIds = ArrayList(
                item.remoteTrailers
                    .orEmpty()
                    .mapNotNull { extractYouTubeId(it.url) }
                    .distinct()
            )

            // A local trailer takes priority. YouTube is used only when there is none, and the
            // button is hidden when neither exists.
            when {
                trailerId != null -> {
                    binding.trailerButton.isVisible = true
                    binding.trailerButton.setOnClickListener { playLocalTrailer() }
                }
                trailerYoutubeIds.isNotEmpty() -> {
                    binding.trailerButton.isVisible = true
                    binding.trailerButton.setOnClickListener { playYouTubeTrailer() }
                }
                else -> binding.trailerButton.isVisible = false
            }

            hasLoadedOnce = true
        }
    }

    // ---------------------------------------------------------------------------
    // Audio / Subtitle track selector
    // ---------------------------------------------------------------------------

    private fun setupTrackSelectors(item: MediaItemDto) {
        // Streams are split by their type string. Other types are ignored.
        audioStreams = item.mediaStreams.filter { it.type == "Audio" }
        subtitleStreams = item.mediaStreams.filter { it.type == "Subtitle" }

        // Audio - show picker if there are multiple tracks, else hide it
        if (audioStreams.size > 1) {
            // With several audio tracks the default track's language is preselected, falling back
            // to the first track. A single track or none keeps its language (null for none) and
            // hides the button.
            selectedAudioLang = (audioStreams.firstOrNull { it.isDefault }
                ?: audioStreams.first()).language
            binding.audioButton.isVisible = true
            updateAudioButtonLabel()
            binding.audioButton.setOnClickListener { showAudioDialog() }
        } else {
            selectedAudioLang = audioStreams.firstOrNull()?.language
            binding.audioButton.isVisible = false
        }

        // Subtitles - show picker if any subtitles exist
        if (subtitleStreams.isNotEmpty()) {
            // Subtitles restart at Off on every load, including a reload on resume, so an earlier
            // choice is reset, as is the audio choice.
            selectedSubtitleLang = null // default to Off
            binding.subtitleButton.isVisible = true
            updateSubtitleButtonLabel()
            binding.subtitleButton.setOnClickListener { showSubtitleDialog() }
        } else {
            selectedSubtitleLang = null
            binding.subtitleButton.isVisible = false
        }
    }

    /**
     * Derives the best human-readable label for a stream.
     */
    private fun streamLabel(stream: MediaStreamDto): String {
        // Tries display language, then language code, then display title. A stream with all three
        // blank shows as "Track 3" when its index is 3.
        val display = stream.displayLanguage
        if (!display.isNullOrBlank()) return display
        val lang = stream.language
        if (!lang.isNullOrBlank()) return lang
        val title = stream.displayTitle
        if (!title.isNullOrBlank()) return title
        return "Track ${stream.index}"
    }

    private fun updateAudioButtonLabel() {
        // Matches by language only, so with two tracks in one language the first is labelled. No
        // match falls back to the first track.
        val currentStream = audioStreams
            .firstOrNull { it.language == selectedAudioLang }
            ?: audioStreams.firstOrNull()
        binding.audioButton.text = "🔊  ${currentStream?.let { streamLabel(it) } ?: "Audio"}"
    }

    private fun updateSubtitleButtonLabel() {
        // When a language is selected but no stream matches it, the label reads "On".
        val label = when {
            selectedSubtitleLang == null -> "Off"
            else -> subtitleStreams
                .firstOrNull { (it.language ?: "und") == selectedSubtitleLang }
                ?.let { streamLabel(it) } ?: "On"
        }
        binding.subtitleButton.text = "💬  Subtitles: $label"
    }

    private fun showAudioDialog() {
        if (audioStreams.isEmpty()) return

        val labels = audioStreams.map { streamLabel(it) }.toTypedArray()
        // A language not found gives -1, which is raised to 0 so the first row is checked.
        val currentIndex = audioStreams.indexOfFirst { it.language == selectedAudioLang }.coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Audio language")
            .setSingleChoiceItems(labels, currentIndex) { dialog, index ->
                selectedAudioLang = audioStreams[index].language
                updateAudioButtonLabel()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSubtitleDialog() {
        val labels = (listOf("Off") + subtitleStreams.map { streamLabel(it) }).toTypedArray()
        // Row 0 is the added "Off" entry, so stream rows are shifted by one. A selected language
        // no longer in the list falls back to Off. A stream without a language is kept as "und".
        val currentIndex = if (selectedSubtitleLang == null) 0
        else subtitleStreams.indexOfFirst { (it.language ?: "und") == selectedSubtitleLang }.let { if (it < 0) 0 else it + 1 }

        AlertDialog.Builder(this)
            .setTitle("Subtitles")
            .setSingleChoiceItems(labels, currentIndex) { dialog, index ->
                selectedSubtitleLang = if (index == 0) null else subtitleStreams[index - 1].language ?: "und"
                updateSubtitleButtonLabel()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------

    private fun playMovie(resumeMs: Long) {
        // The player gets the stream URL, the resume position in ms, a vod_key prefixed "emby_",
        // the server credentials and the preferred languages, which may be null.
        val streamUrl = JellyfinEmbyRepository.streamUrl(serverUrl, itemId, accessToken)
        PlayerChannelQueue.clear()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", streamUrl)
                .putExtra("name", binding.title.text.toString())
                .putExtra("vod_key", "emby_$itemId")
                .putExtra("resume_position", resumeMs)
                .putExtra("emby_server_url", serverUrl)
                .putExtra("emby_token", accessToken)
                .putExtra("emby_item_id", itemId)
                .putExtra("emby_user_id", userId)
                .putExtra("preferred_audio_lang", selectedAudioLang)
                .putExtra("preferred_subtitle_lang", selectedSubtitleLang)
        )
    }

    private fun playLocalTrailer() {
        // The local trailer always starts at 0 and gets no vod_key, server credentials or language
        // preferences.
        val tId = trailerId ?: return
        val trailerUrl = JellyfinEmbyRepository.streamUrl(serverUrl, tId, accessToken)
        PlayerChannelQueue.clear()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", trailerUrl)
                .putExtra("name", binding.title.text.toString() + " — Trailer")
                .putExtra("resume_position", 0L)
        )
    }

    /**
     * Opens the YouTube trailer screen with all trailer IDs.
     */
    private fun playYouTubeTrailer() {
        // Guards direct calls; load attaches this listener only when the list has entries.
        if (trailerYoutubeIds.isEmpty()) return
        startActivity(
            YouTubeTrailerActivity.intent(
                this,
                trailerYoutubeIds,
                binding.title.text.toString() + " — Trailer"
            )
        )
    }

    private fun extractYouTubeId(rawUrl: String?): String? {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return null

        val patterns = listOf(
            Regex("youtube\\.com/watch\\?[^\\s]*\\bv=([A-Za-z0-9_-]{11})"),
            Regex("youtu\\.be/([A-Za-z0-9_-]{11})"),
            Regex("youtube\\.com/(?:embed|shorts|v)/([A-Za-z0-9_-]{11})"),
        )
        for (pattern in patterns) {
            val match = pattern.find(url)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    private fun formatRuntime(runtimeTicks: Long?): String? {
        // 10,000,000 ticks make a second, and seconds are truncated: 88,800,000,000 ticks give
        // 8,880 s, 148 min, "2hr 28min". Under an hour gives only minutes, and under a minute
        // gives "0min". Null or non-positive input returns null, so the meta row skips it.
        if (runtimeTicks == null || runtimeTicks <= 0L) return null
        val totalSeconds = runtimeTicks / 10_000_000L
        val totalMinutes = totalSeconds / 60L
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        return buildString {
            if (hours > 0L) append("${hours}hr ")
            append("${minutes}min")
        }
    }

    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.isVisible = true
    }

    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_ITEM_ID = "item_id"

        /**
         * The extra keys are private, so this factory is the only way other classes can build a
         * correctly keyed launch Intent.
         */
        fun intent(
            context: Context,
            serverUrl: String,
            accessToken: String,
            userId: String,
            itemId: String,
        ): Intent =
            Intent(context, EmbyMovieDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_ITEM_ID, itemId)
    }
}
