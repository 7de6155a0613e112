/*
 * Binds episode metadata to rows of a RecyclerView. Each row shows a numbered title, the air date
 * and duration, a summary, and a thumbnail loaded with Coil, plus a watch-progress bar and a
 * watched badge. updateItems swaps the whole list. Each bind attaches a click handler to the row,
 * and a long-press handler only when one was supplied.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

class PlexEpisodeAdapter(
    private var items: List<PlexMetadataDto>,
    private val serverUrl: String,
    private val accessToken: String,
    private val onLongClick: ((PlexMetadataDto) -> Unit)? = null,
    private val onClick: (PlexMetadataDto) -> Unit,
) : RecyclerView.Adapter<PlexEpisodeAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = v.findViewById(R.id.thumb)
        val progress: ProgressBar = v.findViewById(R.id.progress)
        val watchedBadge: TextView = v.findViewById(R.id.watchedBadge)
        val title: TextView = v.findViewById(R.id.title)
        val meta: TextView = v.findViewById(R.id.meta)
        val summary: TextView = v.findViewById(R.id.summary)
    }

    /**
     * Replaces the list outright and redraws every row, because no per-item change is computed.
     */
    fun updateItems(newItems: List<PlexMetadataDto>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_plex_episode, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Prefixes the episode number when it is known, so index 3 with title Pilot becomes "3.
        // Pilot".
        holder.title.text = item.index?.let { "$it. ${item.title}" } ?: item.title
        // A missing date or a non-positive duration drops out of the list, so no stray separator
        // appears.
        holder.meta.text = listOfNotNull(item.originallyAvailableAt, formatMinutes(item.duration))
            .joinToString(" · ")
        holder.summary.text = item.summary ?: ""

        val url = PlexRepository.imageUrl(serverUrl, item.thumb, accessToken)
        val loader: ImageLoader = Coil.imageLoader(holder.thumb.context)
        val request = ImageRequest.Builder(holder.thumb.context)
            .data(url)
            .target(holder.thumb)
            .crossfade(true)
            .build()
        loader.enqueue(request)

        // Shown only for partly watched items of known length; otherwise it is hidden so a
        // recycled row doesn't keep an old value.
        if (item.duration > 0 && item.viewOffset > 0) {
            holder.progress.visibility = View.VISIBLE
            // Progress is shown in tenths of a percent of the duration
            holder.progress.max = 1000
            // For example, 600000 ms watched of 2400000 gives 0.25, shown as 250 of 1000.
            holder.progress.progress = ((item.viewOffset.toDouble() / item.duration) * 1000).toInt()
        } else {
            holder.progress.visibility = View.GONE
        }

        holder.watchedBadge.visibility = if ((item.viewCount ?: 0) > 0) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener { onClick(item) }
        // Returning true consumes the long press.
        onLongClick?.let { handler ->
            holder.itemView.setOnLongClickListener {
                handler(item)
                true
            }
        }
    }

    /**
     * Uses integer division to whole minutes, so 2700000 ms gives "45min"; returns null for zero
     * or negative durations.
     */
    private fun formatMinutes(durationMs: Long): String? {
        if (durationMs <= 0) return null
        val minutes = durationMs / 60000
        return "${minutes}min"
    }
}
