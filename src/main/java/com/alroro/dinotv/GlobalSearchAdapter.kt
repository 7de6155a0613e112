/*
 * Shows global search results in a RecyclerView, one row per GlobalSearchItem, with lists handed
 * to ListAdapter. DIFF matches rows by stableId and redraws a row only when data-class equality
 * differs. Each bind fills the kind, title and subtitle text and loads the image URL with Coil.
 * The launcher icon shows while the image loads and on error, and row clicks go to onClick.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.alroro.dinotv.databinding.RowGlobalSearchBinding

class GlobalSearchAdapter(
    private val onClick: (GlobalSearchItem) -> Unit
) : ListAdapter<GlobalSearchItem, GlobalSearchAdapter.Holder>(DIFF) {

    inner class Holder(private val binding: RowGlobalSearchBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: GlobalSearchItem) {
            binding.kind.text = item.kind.label.uppercase()
            binding.title.text = item.title
            binding.subtitle.text = item.subtitle
            val url = item.image
            binding.art.load(url) {
                crossfade(true)
                placeholder(R.mipmap.ic_launcher)
                error(R.mipmap.ic_launcher)
            }
            // Set again on every bind so that a recycled view reports its current item rather than
            // the one it showed before.
            binding.root.setOnClickListener { onClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(RowGlobalSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<GlobalSearchItem>() {
            override fun areItemsTheSame(oldItem: GlobalSearchItem, newItem: GlobalSearchItem): Boolean = oldItem.stableId == newItem.stableId
            override fun areContentsTheSame(oldItem: GlobalSearchItem, newItem: GlobalSearchItem): Boolean = oldItem == newItem
        }
    }
}
