/*
 * Binds a list of metadata items to poster tiles in a RecyclerView. Each tile gets a title, a
 * subtitle chosen by item type and a poster image. The image is loaded asynchronously through Coil
 * from the URL that PlexRepository.imageUrl builds from the server URL, thumb path and access
 * token. Each tile also shows a resume bar and at most one of two badges. updateItems swaps the
 * whole list, and gridMode only changes how new views are inflated. A click always calls onClick,
 * a long click calls onLongClick only when one is given, and azEntryPoint, if present, sets each
 * tile's right-focus target.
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

class PlexPosterAdapter(
    private var items: List<PlexMetadataDto>,
    private val serverUrl: String,
    private val accessToken: String,
    private val azEntryPoint: (() -> Int)? = null,
    private val gridMode: Boolean = false,
    private val onLongClick: ((PlexMetadataDto) -> Unit)? = null,
    private val onClick: (PlexMetadataDto) -> Unit
) : RecyclerView.Adapter<PlexPosterAdapter.Holder>() {

    /**
     * notifyDataSetChanged rebinds every visible tile without diffing, so no per-item change
     * animations run.
     */
    fun updateItems(newItems: List<PlexMetadataDto>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_plex_poster, parent, false)
        // If the inflated layout params aren't MarginLayoutParams, the width and margin changes
        // are skipped.
        if (gridMode) {
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                marginEnd = 0
            }
            // Grid cells fill their column, so the poster frame keeps its
            // aspect ratio instead of a fixed size.
            view.findViewById<PosterFrameLayout>(R.id.posterFrame)
                .aspectRatioEnabled = true
        }
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val isEpisode = item.type == "episode"
        // Episodes show grandparentTitle when it is non-null. Every other type, and episodes
        // without it, use title.
        holder.title.text = (if (isEpisode) item.grandparentTitle else null) ?: item.title

        // Subtitle / detail line
        val subtitle: String = when {
            // Episode tile: season + episode number.
            isEpisode && item.parentIndex != null && item.index != null ->
                "S${item.parentIndex} \u00b7 E${item.index}"
            // Show card: season count.
            item.type == "show" && item.childCount != null ->
                "${item.childCount} season${if (item.childCount == 1) "" else "s"}"
            // Season card: episode count within that season.
            item.type == "season" && item.leafCount != null ->
                "${item.leafCount} episode${if (item.leafCount == 1) "" else "s"}"
            // Album card: song count.
            item.type == "album" && item.leafCount != null ->
                "${item.leafCount} song${if (item.leafCount == 1) "" else "s"}"
            // Music track: grandparentTitle.
            item.type == "track" -> item.grandparentTitle ?: ""
            // Collection card: item count.
            item.type == "collection" && item.childCount != null ->
                "${item.childCount} item${if (item.childCount == 1) "" else "s"}"
            else -> if (item.year > 0) item.year.toString() else ""
        }
        // For example, an episode with parentIndex 2 and index 5 gives "S2 · E5", and a show with
        // childCount 1 gives "1 season". An item matching no case shows its year, or nothing when
        // year is 0 or less.
        holder.subtitle.text = subtitle

        // Episodes prefer grandparentThumb and fall back to their own thumb.
        val thumb = if (item.type == "episode") (item.grandparentThumb ?: item.thumb) else item.thumb
        val imageUrl = PlexRepository.imageUrl(serverUrl, thumb, accessToken)
        val loader: ImageLoader = Coil.imageLoader(holder.poster.context)
        val request = ImageRequest.Builder(holder.poster.context)
            .data(imageUrl)
            .target(holder.poster)
            .crossfade(true)
            .build()
        // The request is queued rather than run inline, so the poster appears after binding
        // returns.
        loader.enqueue(request)

        // Progress (resume) bar from viewOffset and duration.
        if (item.duration > 0 && item.viewOffset > 0) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.max = 1000
            // A max of 1000 gives per-mille resolution. For example, viewOffset 1800000 with
            // duration 3600000 gives 500, which is half the bar.
            holder.progress.progress = (item.viewOffset.toDouble() / item.duration * 1000).toInt()
        } else {
            // Hiding the bar here also clears a bar left visible on a recycled holder.
            holder.progress.visibility = View.GONE
        }

        // Badges, priority top to bottom:
        //  1. show with more than one new episode     — new-episode badge
        //  2. item fully watched                       — watched badge
        //  3. otherwise                                — nothing
        val wholeItemFinished =
            (item.type == "show" || item.type == "season") &&
                (item.leafCount ?: 0) > 0 &&
                (item.viewedLeafCount ?: 0) >= (item.leafCount ?: 0)
        // Shows and seasons count as finished only when viewedLeafCount reaches a non-zero
        // leafCount, for example 10 of 10. Their viewCount is ignored, while every other type
        // needs a viewCount above 0.
        val finished = wholeItemFinished ||
            ((item.viewCount ?: 0) > 0 && item.type != "show" && item.type != "season")

        // A single new episode gives no badge, because the count must exceed 1.
        val hasNewEpisodes = item.type == "show" && (item.newEpisodeCount ?: 0) > 1

        // Each branch sets both badges, so a recycled holder never keeps a stale badge. The
        // new-episode badge wins over the watched badge.
        when {
            hasNewEpisodes -> {
                holder.newEpisodeBadge.visibility = View.VISIBLE
                holder.newEpisodeBadge.text = item.newEpisodeCount.toString()
                holder.watchedBadge.visibility = View.GONE
            }
            finished -> {
                holder.newEpisodeBadge.visibility = View.GONE
                holder.watchedBadge.visibility = View.VISIBLE
            }
            else -> {
                holder.newEpisodeBadge.visibility = View.GONE
                holder.watchedBadge.visibility = View.GONE
            }
        }

        holder.itemView.setOnClickListener { onClick(item) }
        // Returning true consumes the long press, so the click listener does not also fire.
        if (onLongClick != null) {
            holder.itemView.setOnLongClickListener {
                onLongClick.invoke(item)
                true
            }
        }
        // entryId is invoked on every bind, so each tile picks up the id current at that moment.
        azEntryPoint?.let { entryId ->
            holder.itemView.nextFocusRightId = entryId()
        }
    }

    /**
     * Child views are looked up once per holder, so binding does not repeat findViewById.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val progress: ProgressBar = view.findViewById(R.id.progress)
        val watchedBadge: TextView = view.findViewById(R.id.watchedBadge)
        val newEpisodeBadge: TextView = view.findViewById(R.id.newEpisodeBadge)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }
}
