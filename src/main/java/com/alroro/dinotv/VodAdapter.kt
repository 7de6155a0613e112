package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.ViewGroup
import coil.Coil
import coil.request.ImageRequest
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.RowVodItemBinding

class VodAdapter(
    private val onClick: (VodDisplayItem) -> Unit,
    private var posterHeightPx: Int = 0,
) : RecyclerView.Adapter<VodAdapter.Holder>() {

    private var items: List<VodDisplayItem> = emptyList()

    /** Replaces the whole list and redraws every row */
    fun submit(value: List<VodDisplayItem>) {
        items = value
        // No diffing is done, so every visible row rebinds and requests its poster again.
        notifyDataSetChanged()
    }

    /**
     * Height (px) for every poster tile, applied per-tile in [Holder.bind];
     * 0 = leave the layout's own height alone. Changing it re-sizes tiles,
     * so it invalidates the render (notifyDataSetChanged).
     */
    fun setPosterHeight(px: Int) {
        // Zero, negative or unchanged heights are ignored, so a set height is never reset to 0. A
        // full redraw happens only when the height changes.
        if (px > 0 && px != posterHeightPx) {
            posterHeightPx = px
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val b = RowVodItemBinding.inflate(inflater, parent, false)
        return Holder(b)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    inner class Holder(private val b: RowVodItemBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: VodDisplayItem) {
            // Pin the poster height in code whenever one has been set.
            if (posterHeightPx > 0 && b.poster.layoutParams.height != posterHeightPx) {
                b.poster.layoutParams = b.poster.layoutParams.apply {
                    height = posterHeightPx
                }
            }
            b.name.text = item.name
            b.subtitle.text = item.subtitle

            // Poster thumbnail, crossfaded in
            val img = item.image
            // Each bind enqueues a new request for this row's image on the shared loader.
            val loader = Coil.imageLoader(b.poster.context)
            val request = ImageRequest.Builder(b.poster.context)
                .data(img)
                .target(b.poster)
                .crossfade(true)
                .build()
            loader.enqueue(request)

            // Rebound on every bind so a recycled row reports the item it now shows.
            b.root.setOnClickListener { onClick(item) }
        }
    }
}
