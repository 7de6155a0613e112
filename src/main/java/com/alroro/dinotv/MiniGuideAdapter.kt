/*
 * Feeds a RecyclerView of live channels for a mini guide and marks the row at currentIndex as now
 * playing. submit replaces the whole list, while setCurrentIndex and updateEpg redraw only the
 * rows they affect. Guide data is loaded lazily: the first bind of a row with no cached guide
 * calls onEpgRequest once for that streamId. Results passed to updateEpg are cached by streamId
 * and rebind the matching row. Row taps report the adapter position to onClick.
 */
package com.alroro.dinotv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.alroro.dinotv.databinding.RowMiniGuideChannelBinding

class MiniGuideAdapter(
    private val onClick: (Int) -> Unit,
    private val onEpgRequest: (Int) -> Unit
) : RecyclerView.Adapter<MiniGuideAdapter.Holder>() {
    private var items: List<MiniGuideItem> = emptyList()
    /**
     * -1 means no row is highlighted; any index outside items behaves the same way.
     */
    private var currentIndex: Int = -1
    /**
     * Entries survive submit, so a channel that reappears in a new list shows its cached guide at
     * once.
     */
    private val epgByStreamId = LinkedHashMap<Int, MiniGuideEpgUi>()
    /**
     * Holds the streamIds whose guide was already requested, so scrolling a row back into view
     * does not request it again.
     */
    private val requestedStreamIds = mutableSetOf<Int>()

    fun submit(items: List<MiniGuideItem>, currentIndex: Int) {
        this.items = items
        this.currentIndex = currentIndex
        // Drops request marks for channels no longer listed, so such a channel is requested again
        // if it returns without cached guide data.
        requestedStreamIds.retainAll(items.map { it.streamId }.toSet())
        notifyDataSetChanged()
    }

    fun setCurrentIndex(index: Int) {
        val previous = currentIndex
        currentIndex = index
        // Only the old and new highlighted rows are redrawn, and out-of-range values such as the
        // initial -1 are skipped; moving from 2 to 5 redraws rows 2 and 5.
        if (previous in items.indices) notifyItemChanged(previous)
        if (index in items.indices) notifyItemChanged(index)
    }

    fun updateEpg(streamId: Int, epg: MiniGuideEpgUi) {
        epgByStreamId[streamId] = epg
        val position = items.indexOfFirst { it.streamId == streamId }
        // A streamId that is not in the current list is still cached and appears once that channel
        // is listed.
        if (position >= 0) notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = RowMiniGuideChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items.getOrNull(position) ?: return
        // add returns false for an id already requested, so each uncached streamId triggers one
        // request until submit drops it; exceptions from the callback are swallowed by
        // runCatching.
        if (epgByStreamId[item.streamId] == null && requestedStreamIds.add(item.streamId)) {
            runCatching { onEpgRequest(item.streamId) }
        }
        holder.bind(item, epgByStreamId[item.streamId], position == currentIndex)
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(private val binding: RowMiniGuideChannelBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MiniGuideItem, epg: MiniGuideEpgUi?, selected: Boolean) {
            binding.miniChannelName.text = item.name
            binding.miniChannelNumber.text = "#${item.number}"
            // Until updateEpg supplies data, the row shows a loading placeholder and zero
            // progress.
            binding.miniCurrentProgram.text = epg?.currentTitle ?: "Loading guide…"
            binding.miniProgramTime.text = epg?.currentTime ?: ""
            // A blank next title leaves this line empty instead of showing a bare "Next: ".
            binding.miniNextProgram.text = epg?.nextTitle?.takeIf { it.isNotBlank() }?.let { "Next: $it" }.orEmpty()
            binding.miniProgramProgress.progress = epg?.progress ?: 0
            binding.miniChannelStatus.text = if (selected) "NOW PLAYING" else "LIVE"
            // Recycled holders may have been highlighted before, so unselected rows must be reset
            // to transparent.
            binding.root.setBackgroundColor(if (selected) Color.parseColor("#663F7D36") else Color.TRANSPARENT)
            val logo = binding.miniChannelLogo
            // Icon URLs may contain HTML-escaped ampersands; blank icons fall back to the launcher icon
            val logoData = item.icon.trim().replace("&amp;", "&").takeIf { it.isNotBlank() }
            val loader: ImageLoader = Coil.imageLoader(logo.context)
            val request = ImageRequest.Builder(logo.context)
                .data(logoData)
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
            binding.root.setOnClickListener {
                // The position is read when the tap happens rather than captured at bind time;
                // NO_POSITION is ignored.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) onClick(position)
            }
        }
    }
}
