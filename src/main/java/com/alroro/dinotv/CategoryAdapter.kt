/*
 * Shows live categories as a single-choice list in which selectedPosition marks the highlighted
 * row. A click moves the selection, redraws the old and new rows and passes the category to
 * onClick. Rows scale with GuideFontScale and get a lock prefix when parental controls have a PIN
 * and the group is locked. submit swaps the list and resets the selection to the first row.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.RowCategoryBinding

class CategoryAdapter(
    private var items: List<LiveCategory>,
    private val onClick: (LiveCategory) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.Holder>() {
    private var selectedPosition = 0

    class Holder(val binding: RowCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(RowCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val fontScale = GuideFontScale.value(holder.binding.root.context)
        holder.binding.name.textSize = 18f * fontScale
        val density = holder.binding.root.resources.displayMetrics.density
        holder.binding.name.layoutParams = holder.binding.name.layoutParams.apply {
            // Height is 52 dp times the font scale, converted to pixels; for example, a scale of
            // 1.25 on density 2.0 gives 130 px.
            height = (52f * fontScale * density).toInt()
        }
        holder.binding.name.text = if (ParentalControls.hasPin(holder.binding.root.context) &&
            ParentalControls.isGroupLocked(holder.binding.root.context, item.category_id)
        ) {
            "🔒 ${item.category_name}"
        } else {
            item.category_name
        }
        holder.binding.name.isSelected = position == selectedPosition
        holder.binding.name.setOnClickListener {
            val oldPosition = selectedPosition
            // Uses the holder's current position rather than the bound one, so the selection
            // follows the row after rebinding.
            selectedPosition = holder.bindingAdapterPosition
            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)
            onClick(item)
        }
        // Compares against the position captured when the row was bound.
        holder.binding.name.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) view.isSelected = position == selectedPosition
        }
    }

    fun submit(newItems: List<LiveCategory>) {
        items = newItems
        selectedPosition = 0
        notifyDataSetChanged()
    }
}
