/*
 * Binds ChannelUi rows for the channel list and routes row events back to callers as LiveStream
 * values. A click goes to onClick, a long press to onPreview, the star to onFavorite and focus to
 * onFocus. Channel numbers come from list position, so they change whenever submit supplies a new
 * order. submit redraws the whole list.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.alroro.dinotv.databinding.RowChannelBinding

class ChannelAdapter(
    private var items: List<ChannelUi>,
    private val onClick: (LiveStream) -> Unit,
    private val onPreview: (LiveStream) -> Unit,
    private val onFavorite: (LiveStream) -> Unit,
    private val onFocus: (LiveStream) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.Holder>() {

    class Holder(val binding: RowChannelBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(RowChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Numbers start at 1, so position 0 shows "1".
        holder.binding.channelNumber.text = (position + 1).toString()
        holder.binding.name.text = item.stream.name
        holder.binding.epg.text = item.epgText
        // Out-of-range values are clamped, so 130 shows as 100 and -5 as 0.
        holder.binding.progress.progress = item.progress.coerceIn(0, 100)
        holder.binding.favorite.text = if (item.favorite) "★" else "☆"
        holder.binding.favorite.contentDescription =
            if (item.favorite) "Remove favorite" else "Add favorite"

        // The launcher icon is shown while the logo loads and also when loading fails.
        holder.binding.logo.load(item.stream.stream_icon) {
            crossfade(true)
            placeholder(R.mipmap.ic_launcher)
            error(R.mipmap.ic_launcher)
        }
        holder.binding.root.setOnClickListener { onClick(item.stream) }
        // Returning true consumes the long press, so no click follows it.
        holder.binding.root.setOnLongClickListener { onPreview(item.stream); true }
        holder.binding.favorite.setOnClickListener { onFavorite(item.stream) }

        // Highlight and slightly enlarge the focused row, then report the focused channel.
        holder.binding.root.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus
            view.animate()
                .scaleX(if (hasFocus) 1.025f else 1f)
                .scaleY(if (hasFocus) 1.025f else 1f)
                .setDuration(120)
                .start()
            if (hasFocus) onFocus(item.stream)
        }
    }

    fun submit(newItems: List<ChannelUi>) {
        items = newItems
        notifyDataSetChanged()
    }
}
