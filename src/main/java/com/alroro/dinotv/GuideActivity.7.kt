package com.alroro.dinotv

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityGuideBinding

class GuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGuideBinding

    private var selectedCategoryId: String? = null

    private var allRows: List<GuideChannelUi> = emptyList()

    private var visibleRows: List<GuideChannelUi> = emptyList()

    private var categories: List<LiveCategory> = emptyList()

    private var awaitingExitConfirmation = false

    private var leftHoldHandled = false

    private var centerHoldHandled = false

    private var returningFromFullScreen = false // track if we're coming back from full-screen

    private var activePreviewStreamId: Int? = null

    private fun closeUtilityDrawer(restoreGuideFocus: Boolean) {
        // Does nothing if the drawer is already hidden, so focus is not restored either.
        if (binding.utilityDrawer.visibility != View.VISIBLE) return

        binding.utilityDrawer.visibility = View.GONE
        binding.categoryDrawer.translationX = 0f
        // Items can take focus again, but the list itself cannot, so focus lands on a row.
        binding.drawerCategories.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.drawerCategories.isFocusable = false
        binding.drawerCategories.isFocusableInTouchMode = false

        if (restoreGuideFocus) {
            // Falls back to the first category when none is selected or the id isn't listed.
            val selectedIndex = categories.indexOfFirst { it.category_id == selectedCategoryId }.takeIf { it >= 0 } ?: 0
            // Posted so the lookup runs after the pending layout. If that holder isn't attached,
            // nothing gets focus.
            binding.drawerCategories.post {
                binding.drawerCategories.findViewHolderForAdapterPosition(selectedIndex)?.itemView?.requestFocus()
            }
        }
    }

    /**
     * Unlike closeUtilityDrawer, this hides both drawers and sends focus to the guide rows.
     */
    private fun closeAllDrawers(restoreGuideFocus: Boolean = true) {
        binding.utilityDrawer.visibility = View.GONE
        binding.categoryDrawer.translationX = 0f
        binding.drawerCategories.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.drawerCategories.isFocusable = false
        binding.drawerCategories.isFocusableInTouchMode = false
        binding.categoryDrawer.visibility = View.GONE

        if (restoreGuideFocus) {
            // findFirstVisibleItemPosition returns NO_POSITION (-1) when nothing is laid out; that
            // maps to row 0.
            val visibleIndex = (binding.guide.layoutManager as? LinearLayoutManager)
                ?.findFirstVisibleItemPosition()
                ?.takeIf { it >= 0 }
                ?: 0
            focusChannelRow(visibleIndex)
        }
    }

    private fun openCurrentPreviewFullScreen(): Boolean {
        val streamId = PlayerSession.currentStreamId ?: return false
        // Fails when the session's stream is not among the loaded rows.
        val stream = allRows.firstOrNull { it.stream.stream_id == streamId }?.stream ?: return false

        activePreviewStreamId = streamId
        returningFromFullScreen = true
        // Detaches the player from the preview view before playback starts.
        binding.guidePreview.player = null
        play(stream)
        return true
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ── Left key long-press → full-screen (works in any panel) ──
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.action == KeyEvent.ACTION_UP) {
                leftHoldHandled = false
            } else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount >= 2 && !leftHoldHandled) {
                leftHoldHandled = true
                if (openCurrentPreviewFullScreen()) return true
            }
        }

        // ── Menu key or M key short-press → channel actions ──
        // Only when no drawer is open — opens actions for the highlighted channel row.
        if ((event.keyCode == KeyEvent.KEYCODE_MENU || event.keyCode == KeyEvent.KEYCODE_M) && event.action == KeyEvent.ACTION_UP) {
            if (binding.categoryDrawer.visibility != View.VISIBLE && binding.utilityDrawer.visibility != View.VISIBLE) {
                val focusedView = currentFocus
                val row = focusedView?.let { binding.guide.findContainingViewHolder(it) } as? GuideAdapter.Holder
                val idx = row?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                // bindingAdapterPosition is NO_POSITION (-1) for a stale holder, which falls
                // outside the indices. Adapter positions must line up with visibleRows.
                if (idx in visibleRows.indices) {
                    showChannelActions(visibleRows[idx].stream)
                    return true
                }
            }
        }

        // ── Center key long-press → channel actions (only when no drawer is open) ──
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_UP) {
                centerHoldHandled = false
            } else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount >= 2 && !centerHoldHandled) {
                if (binding.categoryDrawer.visibility != View.VISIBLE &&
                    binding.utilityDrawer.visibility != View.VISIBLE) {
                    val focusedView = currentFocus
                    val row = focusedView?.let { binding.guide.findContainingViewHolder(it) } as? GuideAdapter.Holder
                    val idx = row?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                    if (idx in visibleRows.indices) {
                        centerHoldHandled = true
                        showChannelActions(visibleRows[idx].stream)
                        return true
                    }
                }
            }
        }

        // Only handle ACTION_DOWN for the rest of the method
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        val keyCode = event.keyCode

        // ── Utility drawer is open ─────────────────────────
        if (binding.utilityDrawer.visibility == View.VISIBLE) {
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP -> {
                    val utilityButtons = listOf(
                        binding.menuSearch,
                        binding.menuMovies,
                        binding.menuTvShows,
                        binding.menuMyMedia,
                        binding.menuMultiview,
                        binding.menuSwitchProvider,
                        binding.menuManageChannels,
                        binding.menuSettings
                    ).filter { it.visibility == View.VISIBLE }
                    // indexOf gives -1 when focus isn't on a listed button. DOWN then goes to the
                    // first button and UP to the last.
                    val currentIndex = utilityButtons.indexOf(currentFocus)
                    if (utilityButtons.isEmpty()) {
                        super.dispatchKeyEvent(event)
                    } else {
                        val targetIndex = when {
                            currentIndex == -1 && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> 0
                            currentIndex == -1 -> utilityButtons.lastIndex
                            // Movement is clamped at both ends; it never wraps.
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> (currentIndex + 1).coerceAtMost(utilityButtons.lastIndex)
                            else -> (currentIndex - 1).coerceAtLeast(0)
                        }
                        utilityButtons[targetIndex].requestFocus()
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Return focus to the category
                    closeUtilityDrawer(restoreGuideFocus = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Block left on utility panel
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Back from utility → close all drawers and focus the guide
                    closeAllDrawers()
                    awaitingExitConfirmation = false
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
        }

        // ── Category drawer is open ────────────────────────
        if (binding.categoryDrawer.visibility == View.VISIBLE) {
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val holder = currentFocus?.let { binding.drawerCategories.findContainingViewHolder(it) }
                    val currentPosition = holder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
                    val itemCount = binding.drawerCategories.adapter?.itemCount ?: 0
                    // Consumes UP on the first item and DOWN on the last, so focus can't leave the
                    // drawer list. With no focused item (NO_POSITION), the default focus search
                    // runs.
                    if (currentPosition == RecyclerView.NO_POSITION || !(keyCode == KeyEvent.KEYCODE_DPAD_UP && currentPosition <= 0 || keyCode == KeyEvent.KEYCODE_DPAD_DOWN && currentPosition >= itemCount - 1)) {
                        super.dispatchKeyEvent(event)
                    } else {
                        true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Close category drawer
                    closeDrawer()
                    awaitingExitConfirmation = false
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Block left on the category drawer
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // Back from drawer → open utility menu with focus
                    openUtilityDrawer()
                    awaitingExitConfirmation = false
                    true
                }
                else -> super.dispatchKeyEvent(event)
            }
        }

        // ── Main page: UP / DOWN → move between channel rows ──
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            val focusedView = currentFocus
            val rowHolder = focusedView?.let { binding.guide.findContainingViewHolder(it) } as? GuideAdapter.Holder
            if (focusedView != null && rowHolder != null) {
                val rowPosition = rowHolder.bindingAdapterPosition
                if (rowPosition != RecyclerView.NO_POSITION) {
                    val newRow = rowPosition + if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                    // Keep focus in place at the first and last row.
                    if (newRow < 0 || newRow >= visibleRows.size) return true
                    // In the channel column, focus moves to the next row's channel cell. In a
                    // program cell, the anchor time picks the program in the new row. If neither
                    // applies, default handling runs.
                    if (focusedView == rowHolder.binding.channelInfo || isDescendantOf(focusedView, rowHolder.binding.channelInfo)) {
                        focusChannelRow(newRow)
                        return true
                    }
                    focusedProgramAnchorTime(focusedView, rowHolder)?.let { anchorTimeMs ->
                        focusProgramInRow(newRow, anchorTimeMs)
                        return true
                    }
                }
            }
        }

        // ── Back → open category drawer (never exit) ──────
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openDrawer()
            awaitingExitConfirmation = false
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * The child itself counts as a match. The walk stops at the first parent that isn't a View.
     */
    private fun isDescendantOf(child: View?, parent: View): Boolean {
        var current = child
        while (current != null) {
            if (current == parent) return true
            current = current.parent as? View
        }
        return false
    }
}
