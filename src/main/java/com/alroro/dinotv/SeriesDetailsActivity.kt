/*
 * Shows one series' details and episode list, and starts playback of the episode the user picks.
 * onCreate fills the title and cover from intent extras, wires EpisodeAdapter to play, then calls
 * load(). load fetches series info in lifecycleScope and replaces the title and cover only where
 * the provider's values are non-blank. It then flattens the seasons into sorted rows and hides the
 * loading view whatever the outcome. play builds a progress key from seriesId and the episode id,
 * clears PlayerChannelQueue, and hands the URL, label and stored resume position to
 * PlayerActivity.
 */
package com.alroro.dinotv

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.Coil
import coil.request.ImageRequest
import com.alroro.dinotv.databinding.ActivitySeriesDetailsBinding
import kotlinx.coroutines.launch

class SeriesDetailsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySeriesDetailsBinding
    private lateinit var adapter: EpisodeAdapter
    private var seriesId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivitySeriesDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Falls back to 0 when the extra is absent, and that 0 is still used for the fetch and the
        // progress key.
        seriesId = intent.getIntExtra("series_id", 0)
        binding.title.text = intent.getStringExtra("series_name") ?: "TV Show"
        Coil.imageLoader(binding.cover.context).enqueue(
            ImageRequest.Builder(binding.cover.context)
                .data(intent.getStringExtra("series_cover"))
                .target(binding.cover)
                .build()
        )

        adapter = EpisodeAdapter { play(it) }
        binding.episodes.layoutManager = LinearLayoutManager(this)
        binding.episodes.adapter = adapter

        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                val info = VodRepository.seriesInfo(this@SeriesDetailsActivity, seriesId)
                // Keeps the title taken from the intent when the provider's name is blank.
                binding.title.text = info.info.name.ifBlank { binding.title.text.toString() }
                Coil.imageLoader(binding.cover.context).enqueue(
                    ImageRequest.Builder(binding.cover.context)
                        .data(info.info.cover.ifBlank { intent.getStringExtra("series_cover").orEmpty() })
                        .target(binding.cover)
                        .build()
                )
                // Blank fields are dropped so no stray separators appear, e.g. genre "Drama",
                // blank date and rating "7" give "Drama • 7".
                binding.meta.text = listOf(info.info.genre, info.info.releaseDate, info.info.rating).filter { it.isNotBlank() }.joinToString(" • ")
                binding.plot.text = info.info.plot

                // Seasons in numeric order (non-numeric keys last), episodes by number within each season
                val rows = info.episodes.entries
                    .sortedWith(compareBy<Map.Entry<String, List<SeriesEpisode>>>({ it.key.toIntOrNull() ?: Int.MAX_VALUE }, { it.key }))
                    .flatMap { (season, eps) -> eps.sortedBy { it.episode_num }.map { EpisodeRow(season, it) } }
                // Season keys "10", "2" and "x" come out as 2, 10, x, because the integer
                // comparison runs before the string tiebreak.
                adapter.submit(rows)

                if (rows.isEmpty()) {
                    // The original plot stays above the notice, and a blank plot leaves only the
                    // notice.
                    binding.plot.text = listOf(info.info.plot, "No episodes were returned by the provider.").filter { it.isNotBlank() }.joinToString("\n\n")
                }
            } catch (e: Exception) {
                // Any failure in the fetch or binding is shown in the plot area, and finally still
                // hides the spinner.
                binding.plot.text = e.message ?: "Unable to load episodes."
            } finally {
                binding.loading.visibility = View.GONE
            }
        }
    }

    private fun play(row: EpisodeRow) {
        // The key sent as vod_key is the same one used to read resume_position, so both refer to
        // one episode entry.
        val key = "series_${seriesId}_${row.episode.id}"
        PlayerChannelQueue.clear()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", VodRepository.episodeUrl(this, row.episode.id, row.episode.container_extension))
                .putExtra("name", "${binding.title.text} • S${row.season} E${row.episode.episode_num}")
                .putExtra("vod_key", key)
                .putExtra("resume_position", VodProgressStore.position(this, key))
        )
    }
}
