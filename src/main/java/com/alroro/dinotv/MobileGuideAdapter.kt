/*
 * Binds channels and their parsed guide entries into RecyclerView rows showing the logo, name,
 * current and next program, a progress bar and a favorite star. submit replaces the list, the
 * favorite ids and the progress flag together and redraws every row. updatePrograms swaps in new
 * guide entries for matching stream ids and refreshes only those rows. Tap, star and long-press
 * hand the row's stream to the callbacks given at construction.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.alroro.dinotv.databinding.RowMobileChannelBinding

class MobileGuideAdapter(
    private var items: List<MobileChannelUi>,
    private val onTap: (LiveStream) -> Unit,
    private val onFavorite: (LiveStream) -> Unit
) : RecyclerView.Adapter<MobileGuideAdapter.Holder>() {

    private var favoriteIds: Set<Int> = emptySet()
    private var showProgress: Boolean = true

    init {
        // Ids come from stream_id, so each stream_id must be unique within items for stable ids to
        // hold.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].stream.stream_id.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(RowMobileChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ui = items[position]
        val context = holder.binding.root.context
        val nowMs = System.currentTimeMillis()

        holder.binding.channelName.text = ui.stream.name

        // Channel logo, falling back to the launcher icon when the URL is blank.
        val logo = holder.binding.logo
        // Trims the URL and turns &amp; back into &; a blank result becomes null, so the request
        // loads the launcher icon instead.
        val icon = ui.stream.stream_icon.trim().replace("&amp;", "&").takeIf { it.isNotBlank() }
        val loader = Coil.imageLoader(logo.context)
        val request = ImageRequest.Builder(logo.context)
            .data(icon ?: R.mipmap.ic_launcher)
            .target(logo)
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .fallback(R.mipmap.ic_launcher)
            .crossfade(false)
            .allowHardware(false)
            .precision(Precision.EXACT)
            .scale(Scale.FIT)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
        loader.enqueue(request)

        // Placeholder entries are skipped. current is the first entry in list order whose
        // half-open window [startMs, endMs) holds now, and next is the first entry that starts
        // after now.
        val current = ui.parsedPrograms.firstOrNull { !it.isPlaceholder && nowMs >= it.startMs && nowMs < it.endMs }
        val next = ui.parsedPrograms.firstOrNull { !it.isPlaceholder && it.startMs > nowMs }

        holder.binding.nowPlaying.text = current?.title ?: "No guide information"
        holder.binding.nextProgram.text = next?.let {
            "Next ${EpgUtils.formatTime(context, it.rawStart)} • ${it.title}"
        } ?: ""

        if (current != null && showProgress) {
            // Duration is floored at 1 ms so the division cannot be by zero; e.g. start 0, end
            // 3,600,000, now 900,000 gives 25.
            val duration = (current.endMs - current.startMs).coerceAtLeast(1L)
            holder.binding.progress.progress = ((nowMs - current.startMs) * 100L / duration).toInt().coerceIn(0, 100)
            holder.binding.progress.visibility = View.VISIBLE
        } else {
            holder.binding.progress.visibility = View.GONE
        }

        // Star state comes from the favorite set passed to the last submit.
        holder.binding.favorite.text = if (ui.stream.stream_id in favoriteIds) "★" else "☆"
        holder.binding.card.setOnClickListener { onTap(ui.stream) }
        holder.binding.favorite.setOnClickListener { onFavorite(ui.stream) }
        // Long-press also toggles the favorite; returning true consumes the event, so no tap
        // follows.
        holder.binding.card.setOnLongClickListener {
            onFavorite(ui.stream)
            true
        }
    }

    fun submit(newItems: List<MobileChannelUi>, favoriteIds: Set<Int>, showProgress: Boolean) {
        items = newItems
        this.favoriteIds = favoriteIds
        this.showProgress = showProgress
        // A full refresh, because the list, the favorites and the progress flag can all change at
        // once.
        notifyDataSetChanged()
    }

    /**
     * Returns the merged list so the caller can keep its copy in step; with no updates or no items
     * the current list comes back unchanged.
     */
    fun updatePrograms(updates: Map<Int, List<EpgEntry>>): List<MobileChannelUi> {
        if (updates.isEmpty() || items.isEmpty()) return items
        // Works on a copy, so the previous list object is not changed in place.
        val merged = ArrayList(items)
        for (index in merged.indices) {
            val programs = updates[merged[index].stream.stream_id] ?: continue
            // Keeps the same stream with the new entries and refreshes only that row; items with
            // no update keep their old entries.
            merged[index] = merged[index].copy(merged[index].stream, programs)
            notifyItemChanged(index)
        }
        items = merged
        return items
    }

    class Holder(val binding: RowMobileChannelBinding) : RecyclerView.ViewHolder(binding.root)
}
