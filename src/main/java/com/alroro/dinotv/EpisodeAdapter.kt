/*
 * Shows episode rows in a RecyclerView. submit swaps in a whole new list and rebinds every row.
 * Each holder fills in a season/episode label, a title with a fallback, and joined duration/rating
 * details. Row taps go to the callback passed to the constructor.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.RowEpisodeBinding

class EpisodeAdapter(
    private val onClick: (EpisodeRow) -> Unit,
) : RecyclerView.Adapter<EpisodeAdapter.Holder>() {
    private var items: List<EpisodeRow> = emptyList()

    /**
     * The given list is kept as is, and there is no diffing, so every visible row is bound again.
     */
    fun submit(value: List<EpisodeRow>) {
        items = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(RowEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    inner class Holder(
        private val binding: RowEpisodeBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: EpisodeRow) {
            binding.number.text = "S${row.season} E${row.episode.episode_num}"
            // A blank title falls back to the episode number, for example "Episode 3".
            binding.title.text = row.episode.title.ifBlank { "Episode ${row.episode.episode_num}" }
            // Blank parts are skipped, so a row with only a duration shows it with no separator.
            binding.details.text = listOf(row.episode.info.duration, row.episode.info.rating)
                .filter(String::isNotBlank)
                .joinToString(" • ")
            // The listener is set again on each bind because holders are reused for other rows.
            binding.root.setOnClickListener { onClick(row) }
        }
    }
}
