package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityGuideBinding
import com.alroro.dinotv.databinding.DialogChannelActionsBinding

class GuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGuideBinding
    private lateinit var guideAdapter: GuideAdapter

    private var allRows: List<GuideChannelUi> = emptyList()
    private var visibleRows: List<GuideChannelUi> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    private var providerCategories: List<LiveCategory> = emptyList()
    private var selectedCategoryId: String = ""
    private var suppressChannelClickUntil: Long = 0L

    /** Non-null while a channel-actions dialog is on screen, so a second
     *  open request can be dropped instead of stacking another dialog. */
    private var channelActionsDialog: AlertDialog? = null

    /**
     * Long-press on a guide row → "Add [Channel Name] to Favorites" dialog with the
     * favorites, multiview and hide actions for that channel.
     */
    private fun showChannelActions(stream: LiveStream) {
        // Prevent stacking. Cleared in the dismiss listener further down so the
        // next genuine long-press reopens cleanly.
        if (channelActionsDialog != null) {
            Log.d("DinoFav", "showChannelActions DUPLICATE suppressed (dialog already open) id=${stream.stream_id}")
            return
        }
        Log.d("DinoFav", ">>> showChannelActions ENTER name=${stream.name} id=${stream.stream_id} t=${android.os.SystemClock.uptimeMillis()}")
        val actionsBinding = DialogChannelActionsBinding.inflate(LayoutInflater.from(this))

        val dialog = AlertDialog.Builder(this)
            .setView(actionsBinding.root)
            .create()
        // This is set before show() so a second long-press arriving before the dialog is visible
        // still hits the duplicate check.
        channelActionsDialog = dialog
        // Focus is captured now, before the dialog takes focus, so the dismiss listener can return
        // to this row.
        val dialogOpenFocus = captureGuideFocus(stream.stream_id)

        val isFavorite = FavoritesStore.ids(this).contains(stream.stream_id)

        actionsBinding.dialogTitle.text = if (isFavorite) {
            "${stream.name} is in Favorites"
        } else {
            "Add ${stream.name} to Favorites?"
        }
        actionsBinding.addFavorite.text = if (isFavorite) "Remove from Favorites" else "Add to Favorites"
        // Manage Favorites appears only in the main "__favorites__" view, not in "__fav_" folders,
        // and only for a channel that is already a favorite.
        val showManageFavorites = selectedCategoryId == "__favorites__" && isFavorite
        actionsBinding.moveUp.text = "Manage Favorites"
        actionsBinding.moveUpDivider.visibility = if (showManageFavorites) View.VISIBLE else View.GONE
        actionsBinding.moveUp.visibility = if (showManageFavorites) View.VISIBLE else View.GONE
        actionsBinding.moveDownDivider.visibility = View.GONE
        actionsBinding.moveDown.visibility = View.GONE
        val sharedPrefs = getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
        val groupedFavoritesEnabled = sharedPrefs.getBoolean("grouped_favorites", false)
        actionsBinding.favoriteFoldersDivider.visibility = if (groupedFavoritesEnabled) View.VISIBLE else View.GONE
        actionsBinding.manageMultipleFavorites.visibility = if (groupedFavoritesEnabled) View.VISIBLE else View.GONE
        // Categories whose id starts with "__" are built-in views such as favorites, not provider
        // groups. Those views never offer "Hide Group".
        val groupName = categories.firstOrNull { it.category_id == stream.category_id && !it.category_id.startsWith("__") }?.category_name
        val canHideGroup = stream.category_id.isNotBlank() && groupName != null
        actionsBinding.hideGroup.text = groupName?.let { "Hide Group: $it" } ?: "Hide Group"
        actionsBinding.hideGroup.visibility = if (canHideGroup) View.VISIBLE else View.GONE
        actionsBinding.hideGroupDivider.visibility = if (canHideGroup) View.VISIBLE else View.GONE

        actionsBinding.addFavorite.setOnClickListener {
            Log.d("DinoFav", "addFavorite BUTTON CLICKED id=${stream.stream_id} wasFavorite=${FavoritesStore.isFavorite(this, stream.stream_id)} t=${android.os.SystemClock.uptimeMillis()}")
            // Pro gate: adding / removing favorites prompts an upgrade.
            BillingManager.requireProOrPrompt(this@GuideActivity, "Favorites") {
                Log.d("DinoFav", "addFavorite: inside requireProOrPrompt (user is Pro/allowed)")
                val nowFav = FavoritesStore.toggle(this@GuideActivity, stream.stream_id)
                Log.d("DinoFav", "addFavorite: toggled -> nowFavorite=$nowFav")
                // The order store is realigned to the new favorite set after every toggle. An
                // added id gets a slot and a removed id drops out.
                FavoriteOrderStore.normalize(this@GuideActivity, FavoritesStore.ids(this@GuideActivity))
                // Inside a favorites view the filtered list has to be rebuilt; elsewhere
                // only this row's star needs to be re-bound.
                if (selectedCategoryId == "__favorites__" || selectedCategoryId.startsWith("__fav_")) {
                    applyCategory(restoreFocus = false)
                } else {
                    // If the channel isn't in the visible list, there is no row to rebind.
                    val idx = visibleRows.indexOfFirst { it.stream.stream_id == stream.stream_id }
                    if (idx >= 0) guideAdapter.notifyItemChanged(idx)
                }
                dialog.dismiss()
            }
        }
        actionsBinding.manageMultipleFavorites.setOnClickListener {
            // This replaces the dismiss listener set below. That means the click suppression and
            // focus restore in that listener are skipped here, so this one must clear
            // channelActionsDialog itself.
            dialog.setOnDismissListener {
                channelActionsDialog = null
                // Open the folder picker once this dialog has closed.
                binding.guide.post { showFavoriteFoldersDialog(stream) }
            }
            dialog.dismiss()
        }
        actionsBinding.addToMultiview.setOnClickListener {
            BillingManager.requireProOrPrompt(this@GuideActivity, "Multiview") {
                val intent = Intent(this@GuideActivity, MultiviewActivity::class.java)
                    .putExtra("extra_stream_id", stream.stream_id)
                // The dialog is dismissed before the new activity starts, so it isn't left open
                // behind MultiviewActivity.
                dialog.dismiss()
                startActivity(intent)
            }
        }
        // Inline "Manage Favorites" entry, shown for favorites inside the
        // Favorites folder.
        actionsBinding.moveUp.setOnClickListener {
            dialog.dismiss()
            openManageFavorites()
        }
        // Move the channel down in the favorites order, then restore guide
        // focus once the dialog has closed.
        actionsBinding.moveDown.setOnClickListener {
            val restore = captureGuideFocus(stream.stream_id)
            FavoriteOrderStore.moveDown(this, stream.stream_id, FavoritesStore.ids(this))
            applyCategory(restoreFocus = false)

            // As with the folders action, this replaces the default dismiss listener. It clears
            // channelActionsDialog and restores the focus captured at this click rather than at
            // dialog open.
            dialog.setOnDismissListener {
                channelActionsDialog = null
                restoreGuideFocusAfterDialog(restore)
            }
            dialog.dismiss()
        }
        // Hiding channels or groups is gated under "Manage Channels".
        actionsBinding.hideChannel.setOnClickListener {
            // The actions dialog closes before the Pro gate runs, so an upgrade prompt never sits
            // on top of it.
            dialog.dismiss()
            BillingManager.requireProOrPrompt(this@GuideActivity, "Manage Channels") {
                HiddenChannelsStore.setHidden(this@GuideActivity, stream.stream_id, stream.name, true)
                Toast.makeText(this@GuideActivity, "Channel hidden — unhide from Menu → Manage Channels", Toast.LENGTH_SHORT).show()
                refreshAfterHideChange()
            }
        }
        actionsBinding.hideGroup.setOnClickListener {
            dialog.dismiss()
            // For a channel with no category, the click only closes the dialog.
            if (stream.category_id.isBlank()) return@setOnClickListener
            BillingManager.requireProOrPrompt(this@GuideActivity, "Manage Channels") {
                // Raw category name; falls back to "" if the provider list
                // doesn't contain the group.
                val name = providerCategories.firstOrNull { it.category_id == stream.category_id }?.category_name ?: ""
                HiddenGroupsStore.setHidden(this@GuideActivity, stream.category_id, name, true)
                Toast.makeText(this@GuideActivity, "Group hidden — unhide from Menu → Manage Channels", Toast.LENGTH_SHORT).show()
                refreshAfterHideChange()
            }
        }
        actionsBinding.cancel.setOnClickListener { dialog.dismiss() }
        dialog.setOnShowListener {
            Log.d("DinoFav", "dialog SHOWN t=${android.os.SystemClock.uptimeMillis()}")
            // Row activation is blocked for 900ms after the dialog appears. A SELECT that leaks
            // past the dialog in that window can't open the channel behind it.
            suppressChannelClickUntil = android.os.SystemClock.uptimeMillis() + 900L
            actionsBinding.addFavorite.requestFocus()
        }
        // Dialog-level key consumer for SELECT keys: repeated DOWNs of a held key
        // are swallowed, and an UP arrives without a fresh DOWN here (the long-press
        // that opened the dialog) is swallowed so it doesn't activate a button.
        var sawFreshDown = false
        dialog.setOnKeyListener { _, keyCode, event ->
            val isSelect =
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            val actionLabel = when (event.action) {
                KeyEvent.ACTION_DOWN -> "DOWN"
                KeyEvent.ACTION_UP -> "UP"
                else -> "action=${event.action}"
            }
            val consume = when {
                !isSelect -> false
                event.action == KeyEvent.ACTION_DOWN -> {
                    // repeatCount 0 marks the first DOWN of a new press. Any higher count means a
                    // held key is auto-repeating.
                    if (event.repeatCount == 0) {
                        sawFreshDown = true
                        false
                    } else {
                        true
                    }
                }
                // An UP with no fresh DOWN since the dialog opened is the release of the
                // long-press that opened it. Once a fresh DOWN has been seen, every later UP
                // passes through.
                event.action == KeyEvent.ACTION_UP -> !sawFreshDown
                else -> false
            }
            Log.d("DinoFav", "dialog KEY code=$keyCode ($actionLabel) repeat=${event.repeatCount} isSelect=$isSelect sawFreshDown=$sawFreshDown swallowed=$consume t=${android.os.SystemClock.uptimeMillis()}")
            consume
        }
        dialog.setOnDismissListener {
            Log.d("DinoFav", "dialog DISMISSED t=${android.os.SystemClock.uptimeMillis()}")
            channelActionsDialog = null
            // Swallow the next ~500ms of row activation so a still-held or
            // remote-repeating SELECT can't re-tap the row and spawn another
            // dialog.
            suppressChannelClickUntil = android.os.SystemClock.uptimeMillis() + 500L
            restoreGuideFocusAfterDialog(dialogOpenFocus)
        }
        Log.d("DinoFav", "dialog.show() called t=${android.os.SystemClock.uptimeMillis()}")
        dialog.show()
    }

    private fun favoriteFolderRows(folder: String): List<GuideChannelUi> {
        val ids = FavoriteCollectionsStore.ids(this, folder)
        return allRows.filter { it.stream.stream_id in ids }
    }

    private fun showFavoriteFoldersDialog(stream: LiveStream) {
        // Same Pro gate as the main Add/Remove button.
        BillingManager.requireProOrPrompt(this@GuideActivity, "Favorites") {
            val folders = FavoriteCollectionsStore.getFolders()
            val selected = FavoriteCollectionsStore.foldersFor(this, stream.stream_id).toMutableSet()
            val labels = folders.toTypedArray()
            // Each folder starts checked if the channel is already in it. Toggling only edits the
            // local set until Save.
            val checked = BooleanArray(folders.size) { index -> folders[index] in selected }
            AlertDialog.Builder(this)
                .setTitle("Favorite folders • ${stream.name}")
                .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                    val folder = folders[which]
                    if (isChecked) selected.add(folder) else selected.remove(folder)
                }
                .setPositiveButton("Save") { _, _ ->
                    folders.forEach { folder ->
                        FavoriteCollectionsStore.setMembership(this, folder, stream.stream_id, folder in selected)
                    }
                    // Putting the channel in any folder also makes it a favorite. Clearing every
                    // folder does not remove it from favorites.
                    if (selected.isNotEmpty() && !FavoritesStore.isFavorite(this, stream.stream_id)) {
                        FavoritesStore.toggle(this, stream.stream_id)
                    }
                    applyCategory(restoreFocus = false)
                    Toast.makeText(this@GuideActivity, "Favorite folders updated", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private var resumeAttempted = false

    private fun maybeResumeLastChannel(): Boolean {
        // Resume is tried at most once per activity instance. Even when the pref is off or the
        // channel is missing, later calls return false.
        if (resumeAttempted) return false
        resumeAttempted = true
        val prefs = getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("resume_last_channel", false)) return false
        // -1 means no channel was saved. A negative id never resumes.
        val streamId = prefs.getInt("last_channel_id", -1)
        if (streamId < 0) return false
        // If the saved channel isn't in the loaded rows, nothing plays and the guide stays.
        val stream = allRows.firstOrNull { it.stream.stream_id == streamId }?.stream ?: return false
        prepareForChildActivity()
        play(stream)
        return true
    }

    /** Tablet-only prompt to resume the continue-watching channel. A session
     *  flag keeps it from being asked again once it has been shown. */
    private fun maybeOfferContinueWatching() {
        if (!isTabletTouchUi()) return
        val entry = ContinueWatchingStore.get(this) ?: return
        val stream = allRows.firstOrNull { it.stream.stream_id == entry.streamId }?.stream ?: return
        val sessionPrefs = getSharedPreferences("continue_watching_session", Context.MODE_PRIVATE)
        // The flag is written before the dialog shows, so dismissing it without a choice still
        // counts as prompted.
        if (sessionPrefs.getBoolean("prompted", false)) return
        sessionPrefs.edit().putBoolean("prompted", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Continue Watching")
            .setMessage("Resume ${stream.name} live?")
            .setPositiveButton("Resume Live") { _, _ -> play(stream) }
            .setNegativeButton("Start Fresh", null)
            .setNeutralButton("Clear") { _, _ ->
                ContinueWatchingStore.clear(this)
            }
            .show()
    }

    private fun showMultipleFavoritesDialog(preferredStreamId: Int) {
        // Inside the favorites view the whole channel list is offered so new favorites can be
        // added. Elsewhere only the rows currently shown are listed.
        val rows = if (selectedCategoryId == "__favorites__") allRows else visibleRows
        if (rows.isEmpty()) {
            Toast.makeText(this, "There are no channels to select.", Toast.LENGTH_SHORT).show()
            return
        }
        val selected = FavoritesStore.ids(this).toMutableSet()
        // Labels are numbered from 1 in row order, e.g. "1. News", "2. Sports".
        val labels = rows.mapIndexed { index, row -> "${index + 1}. ${row.stream.name}" }.toTypedArray()
        val checked = BooleanArray(rows.size) { index -> rows[index].stream.stream_id in selected }
        val focusSnapshot = captureGuideFocus(preferredStreamId)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Manage Multiple Favorites")
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                val streamId = rows[which].stream.stream_id
                if (isChecked) selected.add(streamId) else selected.remove(streamId)
            }
            .setPositiveButton("Save") { _, _ ->
                FavoritesStore.setIds(this, selected)
                // The order store is trimmed to the saved set, so channels that were unchecked
                // drop out of the ordering.
                FavoriteOrderStore.normalize(this, selected)
                // Rebuild the rows without refocusing; guide focus is restored
                // shortly after the dialog has closed.
                applyCategory(restoreFocus = false)
                guideAdapter.notifyDataSetChanged()
                // The 180ms delay lets the dialog close and the rebuilt list lay out before focus
                // is placed on a row.
                binding.guide.postDelayed(
                    { restoreGuideFocusAfterDialog(focusSnapshot) },
                    180L
                )
                Toast.makeText(this, "Favorites updated", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            positive.text = "Save"
            negative.text = "Cancel"
            // The buttons are made focusable so D-pad navigation can reach them from the list.
            positive.isFocusable = true
            negative.isFocusable = true
            applyDialogButtonTheme(positive)
            applyDialogButtonTheme(negative)
        }
        // First Back leaves list navigation and focuses a real dialog button
        // so the next Back/Center reaches Save or Cancel.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // If Save or Cancel already has focus, Back is not consumed and closes the dialog as
            // usual.
            if (positive.hasFocus() || negative.hasFocus()) false else {
                positive.requestFocus()
                true
            }
        }
        dialog.show()
    }

}
