/*
 * Binds a fixed list of episode items to inflated episode rows. Each bind builds a thumbnail URL
 * through JellyfinEmbyRepository and enqueues a Coil request into the row's image view. It then
 * fills the title, a season/episode/runtime line and the summary. User data decides whether a
 * progress bar or a watched badge shows, and taps and optional long-presses pass the bound item to
 * the callbacks.
 */
package com.alroro.dinotv

import android.util.Log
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

/**
 * Episode row adapter: thumb, episode number / title / summary, and a watched/progress overlay.
 */
class MediaEpisodeAdapter(
    private val items: List<MediaItemDto>,
    private val serverUrl: String,
    private val accessToken: String,
    private val onClick: (MediaItemDto) -> Unit,
    private val onLongClick: ((MediaItemDto) -> Unit)? = null,
) : RecyclerView.Adapter<MediaEpisodeAdapter.Holder>() {

    /**
     * Looks up the row's views once so each bind reuses them.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.thumb)
        val progress: ProgressBar = view.findViewById(R.id.progress)
        val watchedBadge: TextView = view.findViewById(R.id.watchedBadge)
        val title: TextView = view.findViewById(R.id.title)
        val meta: TextView = view.findViewById(R.id.meta)
        val summary: TextView = view.findViewById(R.id.summary)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_plex_episode, parent, false)
        return Holder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val thumbUrl = JellyfinEmbyRepository.episodeThumbUrl(serverUrl, item, accessToken)
        // Logs every bind at warning level, noting whether the item has its own primary tag and a
        // series id.
        Log.w("DinoImg", "epRow name=\"${item.name}\" ownPrimary=${item.imageTags?.primary != null} seriesId=${item.seriesId != null} url=$thumbUrl")
        val loader: ImageLoader = Coil.imageLoader(holder.thumb.context)
        // The placeholder shows both when loading fails and when the URL is null.
        val request = ImageRequest.Builder(holder.thumb.context)
            .data(thumbUrl)
            .target(holder.thumb)
            .crossfade(true)
            .error(R.drawable.poster_placeholder_generic)
            .fallback(R.drawable.poster_placeholder_generic)
            .build()
        loader.enqueue(request)
        holder.title.text = item.name

        // Ticks divided by 10,000,000 give seconds, then by 60 whole minutes, truncated:
        // 27,000,000,000 gives 45.
        val minutes = item.runTimeTicks?.let { it / 10_000_000L / 60 }
        val episodeLabel =
            if (item.parentIndexNumber != null && item.indexNumber != null) {
                "S${item.parentIndexNumber} · E${item.indexNumber}"
            } else null
        // Absent parts are dropped, so the text ranges from "S2 · E5 · 45m" to an empty string.
        holder.meta.text = listOfNotNull(episodeLabel, minutes?.let { "${it}m" }).joinToString(" · ")
        holder.summary.text = item.overview.orEmpty()

        val percentage = item.userData?.playedPercentage
        // The bar shows only for partial playback; 42.7 becomes 42, while 0, 100 or null hide it.
        if (percentage != null && percentage > 0.0 && percentage < 100.0) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = percentage.toInt()
        } else {
            holder.progress.visibility = View.GONE
        }
        holder.watchedBadge.visibility = if (item.userData?.played == true) View.VISIBLE else View.GONE

        // Listeners are set again on each bind so a recycled row acts on its current item.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(item)
            // Reports the long-press as consumed only when a handler exists.
            onLongClick != null
        }
    }
}
