/*
 * Shows a fixed list of track metadata as rows with a track number, title and duration. Each row's
 * click hands that row's item to the supplied callback.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PlexTrackAdapter(
    private val items: List<PlexMetadataDto>,
    private val onClick: (PlexMetadataDto) -> Unit
) : RecyclerView.Adapter<PlexTrackAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val trackNumber: TextView = view.findViewById(R.id.trackNumber)
        val title: TextView = view.findViewById(R.id.title)
        val duration: TextView = view.findViewById(R.id.duration)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_plex_track, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // A null index leaves the number blank instead of showing the text "null".
        holder.trackNumber.text = item.index?.toString().orEmpty()
        holder.title.text = item.title
        holder.duration.text = formatDuration(item.duration)
        // The listener is set on every bind, so a recycled row reports its current item.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    private fun formatDuration(durationMs: Long): String {
        // Zero or negative durations show nothing. Otherwise partial seconds are truncated: 185999
        // ms becomes 185 s, which is shown as 3:05.
        if (durationMs <= 0L) return ""
        val totalSeconds = durationMs / 1000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "%d:%02d".format(minutes, seconds)
    }
}
