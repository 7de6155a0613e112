/*
 * Builds a two-section list from the static groupsInput and channelsInput, filtered by the search
 * box, and binds each row as either a section title or a toggle row. A tap flips the row's hidden
 * flag in HiddenGroupsStore or HiddenChannelsStore. A long press flips its lock in
 * ParentalControls once a PIN exists. The adapter reads the rows field directly, and applyFilter
 * rebuilds it whenever the search text changes, so both inputs must be set before the activity
 * starts.
 */
package com.alroro.dinotv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityManageChannelsBinding
import com.alroro.dinotv.databinding.ItemManageChannelBinding
import com.alroro.dinotv.databinding.ItemManageSectionHeaderBinding

/**
 * Hide or show the provider's groups and channels; a long press locks or unlocks one behind the
 * parental PIN. The guide reloads on return and leaves the hidden ones out.
 */
class ManageChannelsActivity : AppCompatActivity() {
    companion object {
        // Set by the guides just before launch: a whole provider's list is too big for an Intent.
        var channelsInput: List<LiveStream> = emptyList()
        /**
         * Read on every filter pass and never cleared here, so the caller's list stays in memory
         * after the screen closes.
         */
        var groupsInput: List<LiveCategory> = emptyList()
    }

    /** A section title, or one group or channel row. */
    private class Row(val title: String, val group: LiveCategory? = null, val stream: LiveStream? = null)

    private lateinit var binding: ActivityManageChannelsBinding
    /**
     * Each item is one title row or one group or channel row. A rebuild is always followed by
     * notifyDataSetChanged, because the adapter has no copy of its own.
     */
    private var rows: List<Row> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivityManageChannelsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.channelsList.layoutManager = LinearLayoutManager(this)
        binding.channelsList.adapter = adapter
        binding.doneButton.setOnClickListener { finish() }
        if (ParentalControls.isManageLockOn(this)) {
            // Nothing is listed until the PIN is entered; cancelling leaves the screen.
            PinDialogs.requirePin(this, "Enter PIN to manage channels", onSuccess = ::showList, onCancel = ::finish)
        } else {
            showList()
        }
    }

    /**
     * The search listener is attached only here, so nothing is filtered or listed while the PIN
     * prompt is open.
     */
    private fun showList() {
        binding.searchBox.doAfterTextChanged { applyFilter() }
        applyFilter()
    }

    /** Both sections keep only names containing the search text; an empty section loses its title. */
    private fun applyFilter() {
        val query = binding.searchBox.text.toString().trim()
        val groups = groupsInput.filter { it.category_name.contains(query, ignoreCase = true) }
        val channels = channelsInput.filter { it.name.contains(query, ignoreCase = true) }
        // For example, "sport" matching two groups and no channels gives three rows: the "Groups"
        // title and the two groups. The "Channels" title is left out entirely.
        rows = (if (groups.isEmpty()) emptyList() else listOf(Row("Groups")) + groups.map { Row(it.category_name, group = it) }) +
            (if (channels.isEmpty()) emptyList() else listOf(Row("Channels")) + channels.map { Row(it.name, stream = it) })
        adapter.notifyDataSetChanged()
    }

    /**
     * A row with no group is taken to be a channel row. Only rows of view type 1 reach this
     * method, so title rows never hit the !! here.
     */
    private fun isHidden(row: Row): Boolean = row.group?.let { HiddenGroupsStore.isHidden(this, it.category_id) }
        ?: HiddenChannelsStore.isHidden(this, row.stream!!.stream_id)

    private fun isLocked(row: Row): Boolean = row.group?.let { ParentalControls.isGroupLocked(this, it.category_id) }
        ?: ParentalControls.isChannelLocked(this, row.stream!!.stream_id)

    /**
     * Writes the opposite of the stored state to whichever store matches the row. It stores the
     * name along with the id and does not refresh the view; the click handler does that.
     */
    private fun toggleHidden(row: Row) {
        val hidden = !isHidden(row)
        row.group?.let { HiddenGroupsStore.setHidden(this, it.category_id, it.category_name, hidden) }
        row.stream?.let { HiddenChannelsStore.setHidden(this, it.stream_id, it.name, hidden) }
    }

    /**
     * The position is taken at long-press time and refreshed only once the PIN step finishes, so a
     * filter change in between could refresh a different row.
     */
    private fun toggleLocked(row: Row, position: Int) {
        // A PIN must exist (or be created) before anything is locked or unlocked.
        PinDialogs.ensurePinThen(this) {
            val locked = !isLocked(row)
            row.group?.let { ParentalControls.setGroupLocked(this, it.category_id, locked) }
            row.stream?.let { ParentalControls.setChannelLocked(this, it.stream_id, locked) }
            adapter.notifyItemChanged(position)
        }
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = rows.size

        // Type 0 is a section title, with neither group nor stream set; type 1 is a toggle row.
        override fun getItemViewType(position: Int): Int =
            if (rows[position].group == null && rows[position].stream == null) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val root = if (viewType == 0) {
                ItemManageSectionHeaderBinding.inflate(inflater, parent, false).root
            } else {
                ItemManageChannelBinding.inflate(inflater, parent, false).root
            }
            return object : RecyclerView.ViewHolder(root) {}
        }

        // Listeners are set again on every bind. The captured row fixes what is toggled, while
        // bindingAdapterPosition, read at click time, fixes which item is refreshed.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (getItemViewType(position) == 0) {
                ItemManageSectionHeaderBinding.bind(holder.itemView).sectionTitle.text = row.title
                return
            }
            val item = ItemManageChannelBinding.bind(holder.itemView)
            item.itemName.text = row.title
            // A locked row shows the padlock before its state text, for example "🔒 Hidden".
            item.itemState.text = (if (isLocked(row)) "🔒 " else "") + (if (isHidden(row)) "Hidden" else "Shown")
            item.root.setOnClickListener {
                toggleHidden(row)
                notifyItemChanged(holder.bindingAdapterPosition)
            }
            item.root.setOnLongClickListener {
                toggleLocked(row, holder.bindingAdapterPosition)
                true
            }
        }
    }
}
