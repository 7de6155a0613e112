/*
 * Shows the details of one Plex movie and starts playback of the movie or its trailer. onCreate
 * reads the server URL, token and rating key from extras written by the companion intent()
 * builder, then load() fetches the metadata through PlexRepository on lifecycleScope and hands it
 * to bind(). bind() fills the views, then makes a second fetch for extras to decide whether a
 * trailer button appears and which key it plays. playMovie and playTrailer each fetch playback
 * info and start PlayerActivity. hasLoadedOnce and trailerRatingKey are the state shared between
 * these steps.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.alroro.dinotv.databinding.ActivityPlexMovieDetailBinding
import kotlinx.coroutines.launch

/** Detail page for a single Plex movie — loads the full metadata (summary,
 *  cast, genres, director, ratings, media info), plays the movie and its trailer. */
class PlexMovieDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlexMovieDetailBinding
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    private lateinit var movieRatingKey: String

    /** Once the first load has completed, the page reloads on every resume. */
    private var hasLoadedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityPlexMovieDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, so the lateinit fields are always set before
        // load() reads them.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        movieRatingKey = intent.getStringExtra(EXTRA_RATING_KEY).orEmpty()

        applyCompactActionButtons()
        load()
    }

    /**
     * On compact widths (screenWidthDp below 600) the two action buttons are stacked
     * vertically, each spanning the full width, with a gap between them.
     */
    private fun applyCompactActionButtons() {
        // The cut-off is 600dp, so a 411dp-wide phone gets the stacked buttons.
        if (resources.configuration.screenWidthDp >= 600) return // wide layout keeps the row
        binding.actionButtonsRow.orientation = LinearLayout.VERTICAL
        // The first button gets no top margin and the trailer button gets 10dp, which makes the
        // gap between them.
        binding.playButton.fullWidth(0)
        binding.trailerButton.fullWidth(topDp = 10)
    }

    /** Make a TextView span the row and sit its contents centered within it. */
    private fun TextView.fullWidth(topDp: Int) {
        gravity = android.view.Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // dp is converted to pixels and truncated. At density 2.75, 10dp is 27.5, which
            // becomes 27px.
            topMargin = (topDp * this@PlexMovieDetailActivity.resources.displayMetrics.density).toInt()
        }
    }

    override fun onResume() {
        super.onResume()
        // hasLoadedOnce becomes true only after a successful bind. A failed first load is
        // therefore not retried here, but returning from the player refreshes the Resume label and
        // the watched marker.
        if (hasLoadedOnce) load()
    }

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        // Clears any earlier error message before the new attempt.
        binding.emptyState.visibility = View.GONE
        lifecycleScope.launch {
            val result = PlexRepository.fetchMetadataItem(serverUrl, movieRatingKey, accessToken)
            result.onFailure { error ->
                binding.loading.visibility = View.GONE
                showEmpty(error.message ?: "Couldn't load this title.")
                // Leaving the coroutine here means getOrThrow below is reached only on success and
                // never throws.
                return@launch
            }
            val item = result.getOrThrow()
            binding.loading.visibility = View.GONE
            bind(item)
            // Set only after bind returns, and bind includes the extras fetch.
            hasLoadedOnce = true
        }
    }

    /**
     * Suspends because the extras fetch at the end is awaited. All metadata views are filled
     * before the trailer button is decided.
     */
    private suspend fun bind(item: PlexMetadataDto) {
        binding.title.text = item.title

        // Only the first director is shown, and the line is hidden when there is none.
        val director = item.director.firstOrNull()?.tag?.let { "Directed by $it" }
        binding.director.text = director ?: ""
        binding.director.visibility = if (binding.director.text.isNullOrBlank()) View.GONE else View.VISIBLE

        // A year of zero or less is dropped. Year 2010 with duration 8,100,000 ms gives "2010
        // 2hr 15min" plus the content rating if present.
        val year = item.year.takeIf { it > 0 }?.toString()
        val runtime = formatMinutes(item.duration)
        binding.meta.text = listOfNotNull(year, runtime, item.contentRating).joinToString("   ")

        binding.genres.text = item.genre.joinToString(", ") { it.tag }
        binding.genres.visibility = if (item.genre.isEmpty()) View.GONE else View.VISIBLE

        // The rating is multiplied by 10 and truncated, so 8.75 becomes "87%".
        val rating = item.rating?.let { "🍅 ${(it * 10).toInt()}%" }
        val audience = item.audienceRating?.let { "🍿 ${(it * 10).toInt()}%" }
        val ratingsText = listOfNotNull(rating, audience).joinToString("   ")
        binding.ratings.text = ratingsText
        binding.ratings.visibility = if (ratingsText.isBlank()) View.GONE else View.VISIBLE

        binding.summary.text = item.summary.orEmpty()

        // When imageUrl returns null, the view is left as it was, so an earlier image stays after
        // a reload.
        PlexRepository.imageUrl(serverUrl, item.thumb, accessToken)?.let { url ->
            binding.poster.load(url) { crossfade(true) }
        }
        PlexRepository.imageUrl(serverUrl, item.art, accessToken)?.let { url ->
            binding.backdrop.load(url) { crossfade(true) }
        }

        // Watched marker
        binding.watchedLabel.visibility = if ((item.viewCount ?: 0) > 0) View.VISIBLE else View.GONE

        // Media info
        val media = item.media.firstOrNull()
        // A numeric resolution gets a "p" suffix and any other resolution is kept as is: "1080"
        // with h264 becomes "1080p · H264". With neither value present, the text is "Unknown".
        val videoInfo = listOfNotNull(
            media?.videoResolution?.let { if (it.toIntOrNull() != null) "${it}p" else it },
            media?.videoCodec?.uppercase(),
        ).joinToString(" · ").ifBlank { "Unknown" }
        binding.videoInfo.text = videoInfo

        // aac with 6 channels gives "AAC · 5.1".
        val audioInfo = listOfNotNull(
            media?.audioCodec?.uppercase(),
            media?.audioChannels?.let { channels -> channelDescription(channels) },
        ).joinToString(" · ").ifBlank { "Unknown" }
        binding.audioInfo.text = audioInfo

        // Play button (label reflects resume state)
        binding.playButton.text = if (item.viewOffset > 0) "▶  Resume" else "▶  Play"
        // The button always resumes. The resume position itself comes from the playback info, not
        // from viewOffset.
        binding.playButton.setOnClickListener { playMovie(forceRestart = false) }

        // Cast
        if (item.role.isNotEmpty()) {
            binding.castHeading.visibility = View.VISIBLE
            // The layout manager and adapter are rebuilt on every bind, including reloads on
            // resume.
            binding.castRow.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            binding.castRow.adapter = PlexCastAdapter(item.role, serverUrl, accessToken)
        } else {
            binding.castHeading.visibility = View.GONE
        }

        // Extras — find a trailer: a clip with subtype "trailer", otherwise the first clip.
        val extras = PlexRepository.fetchExtras(serverUrl, movieRatingKey, accessToken).getOrNull().orEmpty()
        android.util.Log.w(
            "PlexMovieDetail",
            "extras found: ${extras.size} -> ${extras.joinToString { "${it.type}/${it.subtype}:${it.ratingKey}" }}",
        )
        // A clip whose subtype is trailer is preferred, and any clip is the fallback. A failed
        // extras fetch yields an empty list, which hides the button.
        val trailer = extras.firstOrNull { it.type == "clip" && it.subtype == "trailer" }
            ?: extras.firstOrNull { it.type == "clip" }
        if (trailer != null) {
            // Stored for playTrailer, which reads it when clicked.
            trailerRatingKey = trailer.ratingKey
            binding.trailerButton.visibility = View.VISIBLE
            binding.trailerButton.setOnClickListener { playTrailer() }
        } else {
            binding.trailerButton.visibility = View.GONE
        }
    }

    /**
     * forceRestart true sends a resume position of 0 instead of the server's position.
     */
    private fun playMovie(forceRestart: Boolean) {
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = PlexRepository.fetchPlaybackInfo(serverUrl, movieRatingKey, accessToken)
            result.onFailure { error ->
                binding.loading.visibility = View.GONE
                Toast.makeText(this@PlexMovieDetailActivity, error.message ?: "Couldn't play this title.", Toast.LENGTH_LONG).show()
                return@launch
            }
            val info = result.getOrThrow()
            binding.loading.visibility = View.GONE

            // The channel queue is emptied before every player launch from this page.
            PlayerChannelQueue.clear()
            // vod_key combines a fixed prefix with the rating key, e.g. "plex_12345". Missing
            // intro and credits markers are sent as -1.
            startActivity(
                Intent(this@PlexMovieDetailActivity, PlayerActivity::class.java)
                    .putExtra("url", info.streamUrl)
                    .putExtra("name", info.title)
                    .putExtra("vod_key", "plex_$movieRatingKey")
                    .putExtra("resume_position", if (forceRestart) 0L else info.resumePositionMs)
                    .putExtra("plex_server_url", serverUrl)
                    .putExtra("plex_token", accessToken)
                    .putExtra("plex_rating_key", movieRatingKey)
                    // Intro/credits markers, -1 when absent
                    .putExtra("plex_intro_start", info.introStartMs ?: -1L)
                    .putExtra("plex_intro_end", info.introEndMs ?: -1L)
                    .putExtra("plex_credits_start", info.creditsStartMs ?: -1L)
                    .putExtra("plex_credits_end", info.creditsEndMs ?: -1L),
            )
        }
    }

    /** Ratingkey of the trailer extra, if one exists. */
    private var trailerRatingKey: String? = null

    private fun playTrailer() {
        // Without a stored trailer key the click does nothing.
        val key = trailerRatingKey ?: return
        binding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = PlexRepository.fetchPlaybackInfo(serverUrl, key, accessToken)
            result.onFailure { error ->
                binding.loading.visibility = View.GONE
                Toast.makeText(this@PlexMovieDetailActivity, error.message ?: "Couldn't play the trailer.", Toast.LENGTH_LONG).show()
                return@launch
            }
            val info = result.getOrThrow()
            binding.loading.visibility = View.GONE
            PlayerChannelQueue.clear()
            // The trailer starts at 0 with only a URL and a name, e.g. "Title — Trailer". No Plex
            // keys or markers are passed.
            startActivity(
                Intent(this@PlexMovieDetailActivity, PlayerActivity::class.java)
                    .putExtra("url", info.streamUrl)
                    .putExtra("name", "${binding.title.text} — Trailer")
                    .putExtra("resume_position", 0L),
            )
        }
    }

    /** "2hr 15min" / "50min" from a duration in ms. */
    private fun formatMinutes(durationMs: Long): String? {
        // Returns null for a duration of zero or less, so listOfNotNull in bind drops it from the
        // meta line.
        if (durationMs <= 0) return null
        // Integer division drops leftover seconds. 3,000,000 ms gives "50min", and 59,999 ms gives
        // "0min".
        val totalMin = durationMs / 60_000
        val h = totalMin / 60
        val m = totalMin % 60
        return buildString {
            if (h > 0) append("${h}hr ")
            append("${m}min")
        }
    }

    /**
     * Counts without a named layout fall back to a count, so 3 becomes "3ch".
     */
    private fun channelDescription(channels: Int): String = when (channels) {
        1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; else -> "${channels}ch"
    }

    private fun showEmpty(message: String) {
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_RATING_KEY = "rating_key"

        /**
         * Writes the same three keys that onCreate reads back.
         */
        fun intent(context: Context, serverUrl: String, accessToken: String, ratingKey: String): Intent =
            Intent(context, PlexMovieDetailActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(EXTRA_RATING_KEY, ratingKey)
    }
}
