package com.alroro.dinotv

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Poster adapter with playback progress and watched badges. */
class MediaPosterAdapter(
    private var items: List<MediaItemDto>,
    private val serverUrl: String,
    private val accessToken: String,
    /** Needed to fetch the first child of untagged folders for poster covers. */
    private val userId: String? = null,
    /** Optional scope used to kick off cover-fetch coroutines for folders. */
    private val scope: CoroutineScope? = null,
    /** Supplies the view id that posters route right-focus to. Null leaves focus untouched. */
    private val azEntryPoint: (() -> Int)? = null,
    /** When true, poster fills the RecyclerView cell width. */
    private val gridMode: Boolean = false,
    /** Long-click handler. Null disables it. */
    private val onLongClick: ((MediaItemDto) -> Unit)? = null,
    private val onClick: (MediaItemDto) -> Unit,
) : RecyclerView.Adapter<MediaPosterAdapter.Holder>() {

    /** Replace the list and rebind. */
    fun updateItems(newItems: List<MediaItemDto>) {
        // This rebinds every row, so recycled posters and badges are refreshed.
        items = newItems
        notifyDataSetChanged()
    }

    /** Append more items at the end. */
    fun appendItems(newItems: List<MediaItemDto>) {
        // An empty batch returns before any insert is reported.
        if (newItems.isEmpty()) return
        val start = items.size
        // A new list is built rather than mutating the old one. With 20 existing items and 10 new
        // ones, start is 20, so rows 20 to 29 are reported as inserted.
        items = items + newItems
        notifyItemRangeInserted(start, newItems.size)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val progress: ProgressBar = view.findViewById(R.id.progress)
        val watchedBadge: TextView = view.findViewById(R.id.watchedBadge)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_plex_poster, parent, false)
        if (gridMode) {
            // Fill the cell width and let the poster frame keep its aspect ratio.
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                // With the end margin zeroed, the row adds no trailing gap inside its grid cell.
                marginEnd = 0
            }
            v.findViewById<PosterFrameLayout>(R.id.posterFrame).aspectRatioEnabled = true
        }
        return Holder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val isEpisode = item.type == "Episode"
        val url: String? =
            JellyfinEmbyRepository.tilePosterUrl(serverUrl, item, accessToken)

        // Diagnostic: one-line breadcrumb per season/episode bind showing which
        // image tags the item carries and which URL was emitted.
        if (item.type == "Season" || item.type == "Episode") {
            Log.w(
                "DinoImg",
                "tile type=${item.type} name=\"${item.name}\" " +
                    "ownPrimary=${item.imageTags?.primary != null} " +
                    "seriesTag=${item.seriesPrimaryImageTag != null} " +
                    "seriesId=${item.seriesId != null} " +
                    "url=$url",
            )
        }

        // Music item types get the music placeholder; everything else gets a generic one.
        val fallback = if (item.type in MUSIC_TYPES) {
            R.drawable.poster_placeholder
        } else {
            R.drawable.poster_placeholder_generic
        }
        // Tag the ImageView with the item id BEFORE kicking off the fetch — folder
        // cover lookups are async and need to verify the row hasn't recycled before
        // applying a late-arriving cover URL.
        holder.poster.setTag(item.id)

        // For untagged folders there's no primary image on the folder itself —
        // fall back to the first child's poster. The cover URL is cached in-process
        // so it isn't requested again.
        val needsFolderCoverFallback = scope != null
            && item.isFolder
            && item.type != "Season" && item.type != "Episode"
            && item.imageTags?.primary == null
            && userId != null
        if (needsFolderCoverFallback) {
            val cached = folderCoverCache[item.id]
            if (cached != null) {
                // A cached cover skips the first-child lookup entirely.
                holder.poster.load(cached) {
                    crossfade(true)
                    error(fallback)
                    fallback(fallback)
                }
            } else {
                // Show placeholder while we resolve a real cover.
                holder.poster.load(fallback) { crossfade(false) }
                // Both non-null assertions hold because needsFolderCoverFallback already required
                // scope and userId to be non-null. Copying them into locals keeps the coroutine
                // from reading the properties again.
                val s = scope!!
                val uid = userId!!
                // The id is captured here so the recycle check below compares against the item
                // this fetch started for, not whatever the holder is bound to when the fetch
                // finishes.
                val id = item.id
                s.launch {
                    val coverUrl = JellyfinEmbyRepository.firstChildPosterUrl(
                        serverUrl, uid, id, accessToken,
                    )
                    if (coverUrl != null) {
                        // The cover is cached even if the row has since been recycled, so the next
                        // bind of this folder takes the cached path. A null result is never
                        // cached, so the placeholder stays and the next bind fetches again.
                        folderCoverCache[id] = coverUrl
                        // Re-bind guard: the holder may have been recycled for a
                        // different item while we were fetching. Without this check
                        // we'd flash the wrong poster onto a reused cell.
                        if (holder.poster.tag == id) {
                            holder.poster.load(coverUrl) {
                                crossfade(true)
                                error(fallback)
                                fallback(fallback)
                            }
                        }
                    }
                }
            }
        } else {
            holder.poster.load(url) {
                crossfade(true)
                error(fallback)
                fallback(fallback)
            }
        }
        // Episode cells: series name is the headline, falling back to the episode's
        // own name. Everything else: name as-is.
        holder.title.text = (if (isEpisode) item.seriesName else null) ?: item.name

        // Subtitle line:
        //   * Episode → "S3 · E8"
        //   * Season  → "12 episodes" / "1 episode"
        //   * Anything else → production year, or empty
        holder.subtitle.text = when {
            // Both season and episode numbers must be present. Otherwise an Episode falls through
            // to the production-year branch.
            isEpisode &&
                item.parentIndexNumber != null &&
                item.indexNumber != null ->
                "S${item.parentIndexNumber} · E${item.indexNumber}"
            // Only a count of exactly 1 drops the plural, so 0 reads "0 episodes".
            item.type == "Season" && item.childCount != null ->
                "${item.childCount} episode${if (item.childCount == 1) "" else "s"}"
            else ->
                item.productionYear?.toString().orEmpty()
        }

        val ud = item.userData
        val pct = ud?.playedPercentage
        // The bar shows only for partial progress. Both 0 and 100 hide it, so finished items rely
        // on the watched badge instead.
        if (pct != null && pct > 0 && pct < 100) {
            holder.progress.visibility = View.VISIBLE
            // Any fractional part is dropped, so 42.7 shows as 42.
            holder.progress.progress = pct.toInt()
        } else {
            holder.progress.visibility = View.GONE
        }

        // Watched badge: set visibility on every bind so a recycled holder
        // doesn't inherit a stale flag from a previous bind.
        holder.watchedBadge.visibility =
            if (ud?.played == true) View.VISIBLE else View.GONE

        // Listeners are reassigned on every bind so a recycled row always reports its current
        // item.
        holder.itemView.setOnClickListener { onClick(item) }
        // When no handler is given, no long-click listener is ever attached.
        onLongClick?.let { handler ->
            holder.itemView.setOnLongClickListener { handler(item); true }
        }
        // Dynamic nextFocusRightId — resolved at bind time so no stale id is
        // embedded at inflate time.
        azEntryPoint?.let { getter ->
            holder.itemView.nextFocusRightId = getter()
        }
    }

    companion object {
        /**
         * Types match by exact, case-sensitive string.
         */
        private val MUSIC_TYPES = setOf("Audio", "MusicAlbum", "MusicArtist", "MusicGenre")

        /** Per-process cache of resolved folder cover URLs, keyed by folder id. */
        private val folderCoverCache = HashMap<String, String>()
    }
}
