/*
 * Lays out one channel's programs as a horizontal timeline: each cell is as wide as the part of
 * its program after the guide start, and only the first cell is shifted right by its offset from
 * that start. Each bind reads the font scale and a progress-bar preference, and shows a bar for a
 * program airing now. submit replaces the stream, programs and guide start, redrawing everything
 * when the channel or start changes and diffing otherwise. Focus and tap both report the program
 * through the two focus callbacks; tap also plays the channel and hold runs the long-press action.
 */
package com.alroro.dinotv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.RowGuideProgramBinding
import kotlin.math.max
import kotlin.math.roundToInt

class GuideProgramAdapter(
    private var stream: LiveStream,
    private var programs: List<EpgEntry>,
    private var guideStartMs: Long,
    private val onProgramFocus: (LiveStream, EpgEntry) -> Unit,
    private val onProgramTimelineFocus: (EpgEntry) -> Unit,
    private val onChannelClick: (LiveStream) -> Unit,
    private val onChannelLongPress: (LiveStream) -> Unit
) : RecyclerView.Adapter<GuideProgramAdapter.Holder>() {

    init {
        // Ids come from getItemId, so a program keeps its id across updates while its start, end
        // and title stay the same.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val p = programs[position]
        // Entries equal in start, end and title get the same id.
        return "${p.start}|${p.end}|${p.title}".hashCode().toLong()
    }

    class Holder(val binding: RowGuideProgramBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = RowGuideProgramBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = programs.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val program = programs[position]
        val density = holder.binding.root.resources.displayMetrics.density

        val scale = GuideFontScale.value(holder.binding.root.context)
        holder.binding.title.textSize = 15f * scale
        holder.binding.title.text = EpgUtils.cleanText(program.title).ifBlank { "No guide information" }

        val now = System.currentTimeMillis()
        // An unparseable start falls back to the guide start, and an unparseable end to start plus
        // 30 minutes (1,800,000 ms).
        val startMs = EpgUtils.parseDate(program.start)?.time ?: guideStartMs
        val endMs = EpgUtils.parseDate(program.end)?.time ?: (startMs + 1_800_000L)
        // The bar shows only while now is in [start, end); endMs > startMs also keeps the divisor
        // below positive.
        val showProgress = startMs <= now && now < endMs && endMs > startMs
        val progressEnabled = holder.binding.root.context
            .getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
            .getBoolean("show_program_progress", true)
        if (showProgress && progressEnabled) {
            // Example: start 20:00, end 21:00, now 20:15 gives 900,000 × 100 / 3,600,000 = 25.
            holder.binding.programProgress.progress =
                ((now - startMs) * 100L / (endMs - startMs)).toInt().coerceIn(0, 100)
            holder.binding.programProgress.visibility = View.VISIBLE
        } else {
            // Holders are recycled, so the bar is reset and hidden or it would keep a previous
            // program's progress.
            holder.binding.programProgress.progress = 0
            holder.binding.programProgress.visibility = View.GONE
        }

        // A program that began before the guide start is clipped, so its width covers only the
        // part after guideStartMs.
        val visibleStart = max(startMs, guideStartMs)
        // The one-minute floor keeps a program ending at or before visibleStart from a zero or
        // negative width; durationWidthPx then keeps the width within 72 to 1,760 dp.
        val visibleDuration = (endMs - visibleStart).coerceAtLeast(60_000L)
        holder.binding.root.layoutParams = (holder.binding.root.layoutParams as RecyclerView.LayoutParams).apply {
            width = GuideTimeScale.durationWidthPx(visibleDuration, density)
            // Later cells sit back to back with no offset, so a time gap between two later
            // programs takes no space.
            marginStart = if (position == 0) {
                GuideTimeScale.timeOffsetPx(visibleStart, guideStartMs, density)
            } else {
                0
            }
            // A 3 dp gap after every cell, converted to pixels.
            marginEnd = (3 * density).roundToInt()
        }
        // isSelected follows focus for styling; the callbacks fire only when focus is gained.
        holder.binding.root.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            if (hasFocus) {
                onProgramFocus(stream, program)
                onProgramTimelineFocus(program)
            }
        }

        // Tap focuses the program and plays the channel; holding runs the channel long-press action.
        holder.binding.root.attachTapHold(
            onTap = {
                onProgramFocus(stream, program)
                onProgramTimelineFocus(program)
                onChannelClick(stream)
            },
            onHold = { onChannelLongPress(stream) }
        )
    }

    fun submit(newStream: LiveStream, newPrograms: List<EpgEntry>, newGuideStartMs: Long) {
        // A new channel id or guide start changes every width and offset, so a full refresh
        // replaces the diff.
        val streamChanged = stream.stream_id != newStream.stream_id || guideStartMs != newGuideStartMs
        // The old list is kept before the field is overwritten, because the diff callback compares
        // against it.
        val oldPrograms = programs
        stream = newStream
        guideStartMs = newGuideStartMs
        programs = newPrograms
        if (streamChanged) {
            notifyDataSetChanged()
            return
        }
        // With move detection off, entries are matched only in order; identity is start plus end,
        // and content uses == on EpgEntry.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldPrograms.size
            override fun getNewListSize(): Int = newPrograms.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val o = oldPrograms[oldItemPosition]
                val n = newPrograms[newItemPosition]
                return o.start == n.start && o.end == n.end
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldPrograms[oldItemPosition] == newPrograms[newItemPosition]
        }, false).dispatchUpdatesTo(this)
    }
}
