package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlin.math.abs

class GuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGuideBinding

    private var previewPlayer: ExoPlayer? = null

    private var loadedStreams: List<LiveStream> = emptyList()

    private lateinit var manageFavoritesLauncher: ActivityResultLauncher<Intent>
    private lateinit var manageChannelsLauncher: ActivityResultLauncher<Intent>

    private lateinit var allRows: List<GuideChannelUi>

    private var visibleRows: List<GuideChannelUi> = emptyList()

    // Categories handed to the Manage Channels screen.
    private var providerCategories: List<LiveCategory> = emptyList()

    private fun focusProgramInRow(rowPosition: Int, anchorTimeMs: Long) {
        if (rowPosition !in visibleRows.indices) return
        binding.guide.scrollToPosition(rowPosition)
        // Posted so the row holder exists after scrollToPosition has laid it out. If it is still
        // off-screen, nothing gets focused.
        binding.guide.post {
            val holder = binding.guide.findViewHolderForAdapterPosition(rowPosition) as? GuideAdapter.Holder
                ?: return@post
            val row = visibleRows[rowPosition]
            if (row.programs.isEmpty()) {
                holder.binding.channelInfo.requestFocus()
                return@post
            }

            val nowMs = System.currentTimeMillis()
            var nowIndex = -1
            var wallAnchorIndex = -1
            row.programs.forEachIndexed { index, entry ->
                val start = EpgUtils.parseDate(entry.start)?.time ?: Long.MAX_VALUE
                val end = EpgUtils.parseDate(entry.end)?.time ?: Long.MIN_VALUE
                // Ranges are end-exclusive, so a program ending exactly at nowMs does not count as
                // airing. Only the first match is kept.
                if (nowIndex < 0 && nowMs in start until end) nowIndex = index
                if (wallAnchorIndex < 0 && anchorTimeMs in start until end) wallAnchorIndex = index
            }

            // Prefer the program airing now, then the one at the anchor time, then the one starting closest to now.
            val target = when {
                nowIndex >= 0 -> nowIndex
                wallAnchorIndex >= 0 -> wallAnchorIndex
                else -> row.programs.indices.minByOrNull { index ->
                    val start = EpgUtils.parseDate(row.programs[index].start)?.time ?: Long.MAX_VALUE
                    // Unparseable starts map to Long.MAX_VALUE and rank last. abs cannot overflow
                    // here because nowMs is positive.
                    abs(start - nowMs)
                } ?: 0
            }
            holder.binding.programs.scrollToPosition(target)
            // Posted a second time because the inner program list must lay out the target before
            // its view can take focus.
            holder.binding.programs.post {
                val view = holder.binding.programs.findViewHolderForAdapterPosition(target)?.itemView
                if (view != null) {
                    view.requestFocus()
                } else {
                    // The program view is not laid out, so focus falls back to the channel cell
                    // and is not lost.
                    holder.binding.channelInfo.requestFocus()
                }
            }
        }
    }

    private fun focusedProgramAnchorTime(focused: View, rowHolder: GuideAdapter.Holder): Long? {
        val programHolder = rowHolder.binding.programs.findContainingViewHolder(focused) ?: return null
        val rowPosition = rowHolder.bindingAdapterPosition
        val programPosition = programHolder.bindingAdapterPosition
        // bindingAdapterPosition is -1 while a holder is unbound or being removed.
        if (rowPosition !in visibleRows.indices || programPosition < 0) return null
        val entry = visibleRows[rowPosition].programs.getOrNull(programPosition) ?: return null
        val start = EpgUtils.parseDate(entry.start)?.time ?: return null
        // A missing end anchors on the start time.
        val end = EpgUtils.parseDate(entry.end)?.time ?: return start
        // The anchor is the midpoint: start 0, end 3_600_000 gives 1_800_000. If end precedes
        // start, the duration is clamped to zero and the anchor is the start.
        val duration = (end - start).coerceAtLeast(0L)
        return start + duration / 2L
    }

    private fun focusChannelRow(position: Int) {
        if (position !in visibleRows.indices) return
        binding.guide.scrollToPosition(position)
        requestChannelFocus(position, attemptsLeft = 4)
    }

    /**
     * Makes the first try plus up to attemptsLeft retries, 50 ms apart, because the holder may not
     * be bound yet.
     */
    private fun requestChannelFocus(position: Int, attemptsLeft: Int) {
        binding.guide.post {
            val focused = (binding.guide.findViewHolderForAdapterPosition(position) as? GuideAdapter.Holder)
                ?.binding
                ?.channelInfo
                ?.requestFocus() == true
            if (!focused && attemptsLeft > 0) {
                binding.guide.postDelayed({ requestChannelFocus(position, attemptsLeft - 1) }, 50L)
            }
        }
    }

    private fun showExitConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Exit Dino IPTV Player?")
            .setMessage("Are you sure you want to exit the app?")
            .setPositiveButton("Yes") { _, _ ->
                PlayerSession.release()
                previewPlayer = null
                finishAffinity()
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun captureGuideFocus(streamId: Int): GuideFocusSnapshot {
        val layoutManager = binding.guide.layoutManager as? LinearLayoutManager
        // If the stream is not visible, the snapshot falls back to row 0.
        val targetIndex = visibleRows.indexOfFirst { it.stream.stream_id == streamId }.coerceAtLeast(0)
        val holder = binding.guide.findViewHolderForAdapterPosition(targetIndex) as? GuideAdapter.Holder
        val topOffset = holder?.itemView?.top ?: layoutManager?.findViewByPosition(targetIndex)?.top ?: 0
        return GuideFocusSnapshot(
            streamId = streamId,
            previousIndex = targetIndex,
            topOffset = topOffset,
        )
    }

    private fun restoreGuideFocusAfterDialog(snapshot: GuideFocusSnapshot) {
        if (visibleRows.isEmpty()) return
        // Prefer the stream's current row. If it has gone, reuse the old index clamped to the
        // list.
        val targetIndex = visibleRows.indexOfFirst { it.stream.stream_id == snapshot.streamId }
            .takeIf { it >= 0 }
            ?: snapshot.previousIndex.coerceIn(0, visibleRows.lastIndex)
        val layoutManager = binding.guide.layoutManager as? LinearLayoutManager ?: return
        // Wait 180 ms before restoring, then retry focus up to 8 more times, 60 ms apart.
        binding.guide.postDelayed({ scrollToRestoredRow(layoutManager, targetIndex, snapshot, attemptsLeft = 8) }, 180L)
    }

    private fun scrollToRestoredRow(
        layoutManager: LinearLayoutManager,
        targetIndex: Int,
        snapshot: GuideFocusSnapshot,
        attemptsLeft: Int,
    ) {
        layoutManager.scrollToPositionWithOffset(targetIndex, snapshot.topOffset)
        focusRestoredRow(targetIndex, attemptsLeft)
    }

    private fun focusRestoredRow(targetIndex: Int, attemptsLeft: Int) {
        binding.guide.postDelayed({
            val rowHolder = binding.guide.findViewHolderForAdapterPosition(targetIndex) as? GuideAdapter.Holder
            val focused = rowHolder?.binding?.channelInfo?.requestFocus() == true
            if (!focused && attemptsLeft > 0) {
                focusRestoredRow(targetIndex, attemptsLeft - 1)
            }
        }, 60L)
    }

    private fun applyDialogButtonTheme(button: Button) {
        updateDialogButtonAppearance(button, button.hasFocus())
        // Keeps the colors in step with every later focus change, not just the initial state.
        button.setOnFocusChangeListener { _, hasFocus -> updateDialogButtonAppearance(button, hasFocus) }
    }

    private fun updateDialogButtonAppearance(button: Button, focused: Boolean) {
        button.backgroundTintList = ColorStateList.valueOf(
            getColor(if (focused) R.color.dino_green else R.color.panel_alt)
        )
        button.setTextColor(getColor(if (focused) R.color.category_focus_text else R.color.text_primary))
    }

    private fun openManageChannels() {
        // An empty list means streams have not loaded, and the Manage Channels screen would have
        // nothing to show.
        if (loadedStreams.isEmpty()) {
            Toast.makeText(this, "Channels are still loading \u2014 try again in a moment", Toast.LENGTH_SHORT).show()
            return
        }
        // Inputs are set on ManageChannelsActivity before launch, not passed as intent extras.
        ManageChannelsActivity.setChannelsInput(loadedStreams)
        ManageChannelsActivity.setGroupsInput(providerCategories)
        manageChannelsLauncher.launch(Intent(this, ManageChannelsActivity::class.java))
    }

    private fun openManageFavorites() {
        val ctx = this
        val orderedIds = FavoriteOrderStore.normalize(ctx, FavoritesStore.ids(ctx))
        val validIds = ArrayList<Int>()
        val validNames = ArrayList<String>()
        val rowByStreamId = allRows.associateBy { it.stream.stream_id }
        // Favorites with no row in allRows are dropped. The normalized order is kept, and ids and
        // names stay index-aligned.
        for (id in orderedIds) {
            val stream = rowByStreamId[id]?.stream ?: continue
            validIds.add(id)
            validNames.add(stream.name)
        }
        if (validIds.isEmpty()) {
            Toast.makeText(ctx, "No favorites to manage", Toast.LENGTH_SHORT).show()
            return
        }
        manageFavoritesLauncher.launch(
            Intent(ctx, ManageFavoritesActivity::class.java)
                .putExtra("ids", validIds.toIntArray())
                .putExtra("names", validNames.toTypedArray()),
        )
    }

}
