/*
 * Shows a fixed list of tracks as RecyclerView rows with number, title, artist and duration, and
 * passes a tapped row's item to the onClick callback.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MediaTrackAdapter(
    private val items: List<MediaItemDto>,
    private val onClick: (MediaItemDto) -> Unit
) : RecyclerView.Adapter<MediaTrackAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val trackNumber: TextView = view.findViewById(R.id.trackNumber)
        val title: TextView = view.findViewById(R.id.title)
        val artist: TextView = view.findViewById(R.id.artist)
        val duration: TextView = view.findViewById(R.id.duration)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_plex_track, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]

        holder.trackNumber.text = item.indexNumber?.toString().orEmpty()
        holder.title.text = item.name

        // The joined artists list wins, and the album artist is used when that list is null or
        // joins to blank.
        val artistText = item.artists
            ?.joinToString(", ")
            ?.takeIf { it.isNotBlank() }
            ?: item.albumArtist?.takeIf { it.isNotBlank() }

        // Holders are recycled, so the visibility must be set on both branches or a hidden row
        // would stay hidden.
        if (artistText.isNullOrBlank()) {
            holder.artist.visibility = View.GONE
        } else {
            holder.artist.visibility = View.VISIBLE
            holder.artist.text = artistText
        }

        holder.duration.text = formatDuration(item.runTimeTicks)

        // The listener is set again on each bind so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener {
            onClick(item)
        }
    }

    private fun formatDuration(runTimeTicks: Long?): String {
        if (runTimeTicks == null || runTimeTicks <= 0L) return ""
        // Ticks are 10,000,000 per second, so 2,050,000,000 ticks is 205 s, shown as "3:25".
        // Minutes are never rolled into hours.
        val totalSeconds = runTimeTicks / 10_000_000L
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "%d:%02d".format(minutes, seconds)
    }
}
