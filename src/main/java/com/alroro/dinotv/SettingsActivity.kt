/*
 * Runs the settings screen: each row opens a picker, flips a switch saved to the "dino_tv_ui"
 * preferences or to a manager, or starts another screen. Changes the calling guide must react to
 * go through setAction, which sets the activity result at once. render rereads every manager and
 * preference to refresh row texts and visibility; it runs on create, on resume and after each
 * picker, PIN or cloud callback. The file also holds FpsCounter, a developer overlay that attaches
 * to each resumed activity through application lifecycle callbacks and draws a count driven by the
 * Choreographer.
 */
package com.alroro.dinotv

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import com.alroro.dinotv.databinding.ActivitySettingsBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.media3.common.util.Log as MediaLog

/**
 * Settings screen, started for a result by the guides. The result's "settings_action" tells the
 * guide what to redo: "refresh", "playback_mode_changed" or "interface_changed".
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Lazy so the preferences are fetched only once the activity has a context.
     */
    private val ui by lazy { getSharedPreferences("dino_tv_ui", MODE_PRIVATE) }
    /**
     * The last action set; saved in the instance state so that a recreate keeps it along with the
     * result.
     */
    private var action: String? = null
    private var developerUnlocked = false

    /**
     * Result launchers must be registered before the activity starts, hence fields; a null message
     * falls back to a default success text.
     */
    private val cloudSignInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        CloudSyncManager.handleSignInResult(this, result.data) { ok, message -> cloudDone(ok, message ?: "Signed in") }
    }
    private val cloudLinkLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        CloudSyncManager.handleGoogleLinkResult(result.data) { ok, message -> cloudDone(ok, message ?: "Google linked") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A theme change recreates this screen; the pending result and the developer unlock carry over.
        savedInstanceState?.getString(KEY_ACTION)?.let(::setAction)
        // With no saved state this is false, so a fresh screen opens with the developer section
        // hidden.
        developerUnlocked = savedInstanceState?.getBoolean(KEY_DEVELOPER) == true
        val b = binding

        // Finishes right away so the guide receives the "refresh" result without further steps
        // here.
        b.refreshPlaylistEpg.setOnClickListener { setAction("refresh"); finish() }
        b.autoRefreshGuide.setOnClickListener {
            val hours = EpgAutoRefresh.CHOICE_HOURS
            // If the stored interval isn't among CHOICE_HOURS, indexOf gives -1 and the dialog
            // opens with nothing checked.
            choose("Auto-refresh guide", hours.map(EpgAutoRefresh::label), hours.indexOf(EpgAutoRefresh.intervalHours(this))) {
                EpgAutoRefresh.setIntervalHours(this, hours[it])
            }
        }
        b.epgDiagnostics.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Guide diagnostics").setMessage(EpgDiagnostics.display(this))
                .setPositiveButton("OK", null).show()
        }
        b.clearGuideCache.setOnClickListener {
            // Clears both the stored guide data and the in-memory session copy, so no stale
            // listing survives in either.
            XmlTvRepository.clear(this)
            GuideSessionCache.clear()
            toast("Guide cache cleared")
        }
        b.guideOptions.setOnClickListener { showGuideOptions() }
        b.guideFontSize.setOnClickListener {
            // Stored as an index into FONT_SIZES; the default 1 is "Default".
            choose("Guide font size", FONT_SIZES, ui.getInt("font_size", 1)) {
                ui.edit().putInt("font_size", it).apply()
                setAction("interface_changed")
            }
        }
        b.themePicker.setOnClickListener {
            val ids = ThemeManager.THEMES.map { it.first }
            choose("Theme", ThemeManager.THEMES.map { it.second }, ids.indexOf(ThemeManager.current(this))) {
                ThemeManager.set(this, ids[it])
                // recreate applies the theme at once; onSaveInstanceState carries the pending
                // action and the developer unlock across it.
                recreate()
            }
        }
        b.deviceMode.setOnClickListener {
            // The saved mode is a DeviceProfile constant; the dialog shows the label at the same
            // index in MODE_LABELS.
            choose("Device mode", MODE_LABELS, DEVICE_MODES.indexOf(DeviceProfile.configuredMode(this))) {
                DeviceProfile.setConfiguredMode(this, DEVICE_MODES[it])
                setAction("interface_changed")
            }
        }
        b.playbackMode.setOnClickListener {
            val modes = PlaybackMode.entries
            choose("Playback mode", modes.map { it.displayName }, modes.indexOf(PlaybackTuning.getMode(this))) {
                PlaybackTuning.setMode(this, modes[it])
                setAction("playback_mode_changed")
            }
        }
        b.swipeChannelSensitivity.setOnClickListener {
            // An index into SENSITIVITIES with default 2, "Medium"; no action is set, so the
            // result is left as it was.
            choose("Swipe channel sensitivity", SENSITIVITIES, ui.getInt("swipe_channel_sensitivity", 2)) {
                ui.edit().putInt("swipe_channel_sensitivity", it).apply()
            }
        }
        // These six change how the guide is laid out, so each toggle reports interface_changed;
        // the last two set no result.
        uiSwitch(b.groupedFavorites, "grouped_favorites", false, "interface_changed")
        uiSwitch(b.compactSearchSwitch, "compact_search", false, "interface_changed")
        uiSwitch(b.hideVodSwitch, "hide_vod_nav", false, "interface_changed")
        uiSwitch(b.hideMyMediaSwitch, "hide_my_media_nav", false, "interface_changed")
        uiSwitch(b.hideMultiviewSwitch, "hide_multiview_nav", false, "interface_changed")
        uiSwitch(b.hideNavLabelsSwitch, "hide_nav_labels", false, "interface_changed")
        uiSwitch(b.resumeLastChannel, "resume_last_channel", false)
        uiSwitch(b.channelChangeHaptics, "channel_change_haptics", true)

        b.parentalControls.setOnClickListener { showParentalControls() }
        b.manageLockRow.setOnClickListener {
            // The new state is computed before the prompt; the change and the render run only in
            // ensurePinThen's callback.
            val on = !ParentalControls.isManageLockOn(this)
            PinDialogs.ensurePinThen(this) { ParentalControls.setManageLockOn(this, on); render() }
        }
        b.manageDevices.setOnClickListener { startActivity(Intent(this, ManageDevicesActivity::class.java)) }
        b.openMultiview.setOnClickListener {
            // Passes the same feature name the paywall lists, so a paywall opened from here heads
            // its table with Multiview.
            BillingManager.requireProOrPrompt(this, "Multiview") { startActivity(Intent(this, MultiviewActivity::class.java)) }
        }
        b.manageProviders.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_MANAGE_PROVIDERS, true))
        }

        b.cloudSignInRow.setOnClickListener {
            // One row signs in or out: when signed in it signs out and renders; with no sign-in
            // client it shows a toast; otherwise Google sign-in opens and its result arrives at
            // cloudSignInLauncher.
            val client = CloudSyncManager.signInClient(this)
            when {
                CloudSyncManager.isSignedIn() -> CloudSyncManager.signOut(this) { render() }
                client == null -> toast("Cloud backup isn't set up in this build yet.")
                else -> cloudSignInLauncher.launch(client.signInIntent)
            }
        }
        b.cloudLinkRow.setOnClickListener {
            // Adds the sign-in method the account lacks, so the backup opens from either.
            if ("apple.com" !in CloudSyncManager.linkedProviderIds()) {
                CloudSyncManager.linkApple(this) { ok, message -> cloudDone(ok, message ?: "Apple linked") }
            } else {
                CloudSyncManager.signInClient(this)?.let { cloudLinkLauncher.launch(it.signInIntent) }
            }
        }
        b.cloudBackupRow.setOnClickListener {
            // A backup needs a passcode: with none stored (null or empty), the user sets one first
            // and the backup starts from that dialog's callback.
            if (SyncCrypto.storedPasscode(this).isNullOrEmpty()) SyncPasscodeDialogs.promptSetPasscode(this) { runBackup() }
            else runBackup()
        }
        b.cloudRestoreRow.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Restore from backup?")
                .setMessage("This replaces this device's providers, favorites and settings with your cloud backup.")
                .setPositiveButton("Restore") { _, _ -> runRestore() }
                .setNegativeButton("Cancel", null).show()
        }

        b.clearImageCache.setOnClickListener { clearImageCache() }
        b.clearRecent.setOnClickListener { RecentStore.clear(this); toast("Recent channels cleared") }
        b.proStatusBanner.setOnClickListener {
            // For a Pro user the banner does nothing; otherwise it opens the paywall without a
            // feature extra.
            if (!BillingManager.isProUnlockedCached(this)) startActivity(Intent(this, PaywallActivity::class.java))
        }
        b.supportIdRow.setOnClickListener { copySupportId() }
        b.supportIdCopy.setOnClickListener { copySupportId() }
        b.aboutApp.setOnClickListener {
            // Flags 0 suffice because only versionName is read.
            val info = packageManager.getPackageInfo(packageName, 0)
            AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                .setMessage("Version ${info.versionName}").setPositiveButton("OK", null).show()
        }
        // The developer section stays hidden until the developer PIN is entered here.
        b.aboutApp.setOnLongClickListener {
            // The flag is set and render reveals the section only in the prompt's callback;
            // returning true consumes the long press, so no click follows it.
            PinDialogs.promptForDeveloperPin(this) { developerUnlocked = true; render() }
            true
        }
        b.logOut.setOnClickListener {
            AlertDialog.Builder(this).setTitle("Log out?")
                .setPositiveButton("Log out") { _, _ ->
                    Session.clear(this)
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task, so back
                    // can't return to a screen of the cleared session.
                    startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                .setNegativeButton("Cancel", null).show()
        }
        // Closes this activity and all those below it in the task.
        b.exitApp.setOnClickListener { finishAffinity() }
        b.backToGuide.setOnClickListener { finish() }

        // Shown only: no setting may open Pro without a purchase or the trial.
        b.paywallSwitch.isChecked = BillingManager.isPaywallEnabled(this)
        b.paywallSwitch.isEnabled = false
        // Each developer switch starts from the current value and writes through on every toggle.
        b.trialSwitch.bind(BillingManager.isTrialEnabled(this)) { BillingManager.setTrialEnabled(this, it) }
        b.forceLockedSwitch.bind(BillingManager.isDevForceLocked(this)) { BillingManager.setDevForceLocked(this, it) }
        b.enforceDeviceLimit.bind(DeviceManager.isLimitEnabled(this)) { DeviceManager.setLimitEnabled(this, it) }
        // On means Media3 logs everything; off sets warnings, not whatever level was in force
        // before.
        b.debugLogging.bind(MediaLog.getLogLevel() == MediaLog.LOG_LEVEL_ALL) {
            MediaLog.setLogLevel(if (it) MediaLog.LOG_LEVEL_ALL else MediaLog.LOG_LEVEL_WARNING)
        }
        b.fpsCounter.bind(FpsCounter.on) { FpsCounter.set(this, it) }
        b.networkStatistics.bind(FirebasePerformance.getInstance().isPerformanceCollectionEnabled) {
            FirebasePerformance.getInstance().isPerformanceCollectionEnabled = it
        }
        b.testCrashlytics.setOnClickListener {
            FirebaseCrashlytics.getInstance().log("Test crash requested from Settings")
            // Thrown uncaught from the click handler, so the app crashes; the log line above is
            // recorded before it.
            throw RuntimeException("Test crash from Settings")
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        // Renders again on return, e.g. from the paywall or device management, where Pro or device
        // state may have changed.
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_ACTION, action)
        outState.putBoolean(KEY_DEVELOPER, developerUnlocked)
    }

    private fun setAction(value: String) {
        action = value
        // The result is set as soon as the action changes, so leaving by back still returns it; a
        // later action replaces an earlier one, e.g. a font size change followed by a restore
        // leaves only "refresh".
        setResult(RESULT_OK, Intent().putExtra("settings_action", value))
    }

    /** Shows the current value of every row. */
    private fun render() {
        val b = binding
        // 0 is the stored default and means no refresh yet.
        val lastRefresh = getSharedPreferences("dino_tv_refresh", MODE_PRIVATE).getLong("last_refresh", 0L)
        b.lastRefresh.text = if (lastRefresh > 0L) "Last refresh: ${formatTime(lastRefresh)}" else "Not refreshed yet"
        b.epgAutoRefreshValue.text = EpgAutoRefresh.label(EpgAutoRefresh.intervalHours(this))
        b.themeValue.text = ThemeManager.THEMES.firstOrNull { it.first == ThemeManager.current(this) }?.second.orEmpty()
        val mode = DeviceProfile.effectiveMode(this)
        // coerceAtLeast(0) shows an unknown configured mode (index -1) as "Auto".
        b.deviceModeValue.text = MODE_LABELS[DEVICE_MODES.indexOf(DeviceProfile.configuredMode(this)).coerceAtLeast(0)]
        b.deviceModeSubtitle.text = "Using the ${MODE_LABELS[DEVICE_MODES.indexOf(mode)]} layout"
        // The navigation bar belongs to the phone guide; the font size to the TV and tablet guides.
        b.navBarSectionCard.visibility = if (mode == DeviceProfile.MODE_PHONE) View.VISIBLE else View.GONE
        b.guideFontSize.visibility = if (mode == DeviceProfile.MODE_PHONE) View.GONE else View.VISIBLE
        // The divider follows the font size row, so no stray line remains when the row is hidden.
        b.guideFontSizeDivider.visibility = b.guideFontSize.visibility
        // coerceIn keeps any stored value within the four labels; e.g. 7 shows "High" and -1 shows
        // "Off".
        b.swipeChannelSensitivityValue.text = SENSITIVITIES[ui.getInt("swipe_channel_sensitivity", 2).coerceIn(0, 3)]

        val hasPin = ParentalControls.hasPin(this)
        // E.g. with a PIN, 2 locked groups and 5 locked channels it reads "PIN on · 2 groups, 5
        // channels locked".
        b.parentalControlsSubtitle.text = if (!hasPin) "Off" else
            "PIN on · ${ParentalControls.lockedGroups(this).size} groups, ${ParentalControls.lockedChannels(this).size} channels locked"
        b.manageLockSubtitle.text = if (hasPin) "Ask for the PIN before managing channels" else "Needs a parental PIN"
        b.manageLockSwitch.isChecked = ParentalControls.isManageLockOn(this)

        val pro = BillingManager.isProUnlockedCached(this)
        val days = BillingManager.trialDaysRemaining(this)
        // Pro wins over the trial; 1 day reads "Pro trial: 1 day left", and 0 or fewer falls
        // through to "Upgrade to Pro".
        b.proStatusText.text = when {
            pro -> "Dino IPTV Player Pro"
            days > 0 -> "Pro trial: $days day${if (days == 1) "" else "s"} left"
            else -> "Upgrade to Pro"
        }
        // The chevron is hidden for Pro because the banner then opens nothing.
        b.proStatusChevron.visibility = if (pro) View.GONE else View.VISIBLE
        b.supportIdValue.text = BillingManager.supportId().ifBlank { "Unavailable" }

        val signedIn = CloudSyncManager.isSignedIn()
        val lastBackup = CloudSyncManager.lastBackupMs(this)
        // Order matters: an unconfigured build is reported before the sign-in state, and the
        // backup time shows only once lastBackupMs is above 0.
        b.cloudSyncStatus.text = when {
            !CloudSyncManager.isConfigured(this) -> "Cloud backup isn't set up in this build."
            !signedIn -> "Not signed in"
            lastBackup > 0L -> "${CloudSyncManager.accountEmail().orEmpty()} · last backup ${formatTime(lastBackup)} from ${CloudSyncManager.lastBackupDevice(this).orEmpty()}"
            else -> "${CloudSyncManager.accountEmail().orEmpty()} · no backup yet"
        }
        b.cloudSignInText.text = if (signedIn) "Sign out" else "Sign in with Google"
        // Link, backup and restore need an account, so they appear only while signed in.
        for (row in listOf(b.cloudLinkRow, b.cloudBackupRow, b.cloudRestoreRow)) {
            row.visibility = if (signedIn) View.VISIBLE else View.GONE
        }
        b.developerSectionCard.visibility = if (developerUnlocked) View.VISIBLE else View.GONE
    }

    /**
     * Medium date with short time, in the device's locale.
     */
    private fun formatTime(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * current is the pre-checked index and -1 checks none; a pick closes the dialog, applies the
     * choice, then renders, while Cancel changes nothing.
     */
    private fun choose(title: String, labels: List<String>, current: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), current) { dialog, which ->
                dialog.dismiss()
                onPick(which)
                render()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * isChecked is set before the listener is attached, so the starting value isn't written back
     * through set; binding again replaces the earlier listener.
     */
    private fun SwitchCompat.bind(on: Boolean, set: (Boolean) -> Unit) {
        isChecked = on
        setOnCheckedChangeListener { _, value -> set(value) }
    }

    /**
     * When given, result goes through setAction on every toggle, on or off.
     */
    private fun uiSwitch(view: SwitchCompat, key: String, default: Boolean, result: String? = null) =
        view.bind(ui.getBoolean(key, default)) {
            ui.edit().putBoolean(key, it).apply()
            result?.let(::setAction)
        }

    private fun showGuideOptions() {
        // Each option's saved value, or its default from GUIDE_OPTIONS; the array changes in place
        // as boxes are ticked but is written only on Save, so Cancel drops every change.
        val checked = GUIDE_OPTIONS.map { ui.getBoolean(it.first, it.third) }.toBooleanArray()
        AlertDialog.Builder(this).setTitle("Guide options")
            .setMultiChoiceItems(GUIDE_OPTIONS.map { it.second }.toTypedArray(), checked) { _, which, on -> checked[which] = on }
            .setPositiveButton("Save") { _, _ ->
                val edit = ui.edit()
                GUIDE_OPTIONS.forEachIndexed { i, option -> edit.putBoolean(option.first, checked[i]) }
                edit.apply()
                // Reports interface_changed on Save even when no box was changed.
                setAction("interface_changed")
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showParentalControls() {
        val pinItem = if (ParentalControls.hasPin(this)) "Change or turn off PIN" else "Set a PIN"
        AlertDialog.Builder(this).setTitle("Parental controls")
            .setItems(arrayOf(pinItem, "Lock groups", "Lock channels")) { _, which ->
                if (which == 0) PinDialogs.manage(this) { render() }
                else PinDialogs.ensurePinThen(this) { showLockList(groups = which == 1) }
            }
            .setNegativeButton("Close", null).show()
    }

    /** Lists the provider's groups or channels; each tick locks or unlocks one at once. */
    private fun showLockList(groups: Boolean) {
        // The spinner shows while the playlist loads; finally hides it on both success and
        // failure, before any dialog opens.
        binding.settingsLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            val names: List<String>
            val locked: BooleanArray
            val setLocked: (Int, Boolean) -> Unit
            try {
                if (groups) {
                    val list = PlaylistRepository.categories(this@SettingsActivity)
                    names = list.map { it.category_name }
                    locked = list.map { ParentalControls.isGroupLocked(this@SettingsActivity, it.category_id) }.toBooleanArray()
                    // The lambda captures the same list the names came from, so dialog index i
                    // maps to that item's id.
                    setLocked = { i, on -> ParentalControls.setGroupLocked(this@SettingsActivity, list[i].category_id, on) }
                } else {
                    val list = PlaylistRepository.streams(this@SettingsActivity)
                    names = list.map { it.name }
                    locked = list.map { ParentalControls.isChannelLocked(this@SettingsActivity, it.stream_id) }.toBooleanArray()
                    setLocked = { i, on -> ParentalControls.setChannelLocked(this@SettingsActivity, list[i].stream_id, on) }
                }
            } catch (e: Exception) {
                // Any load error ends here with its message shown, and no dialog opens.
                toast("Couldn't load the playlist: ${e.message}")
                return@launch
            } finally {
                binding.settingsLoading.visibility = View.GONE
            }
            AlertDialog.Builder(this@SettingsActivity).setTitle(if (groups) "Lock groups" else "Lock channels")
                .setMultiChoiceItems(names.toTypedArray(), locked) { _, which, on -> setLocked(which, on) }
                .setPositiveButton("Done", null)
                .setOnDismissListener { render() }
                .show()
        }
    }

    /**
     * Shared end of every cloud callback: hides both spinners whichever one ran, keeps a failure
     * toast on screen longer, and renders the new sign-in or backup state.
     */
    private fun cloudDone(ok: Boolean, message: String) {
        binding.cloudBackupProgress.visibility = View.GONE
        binding.cloudRestoreProgress.visibility = View.GONE
        Toast.makeText(this, message, if (ok) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
        render()
    }

    private fun runBackup() {
        binding.cloudBackupProgress.visibility = View.VISIBLE
        // Success always shows "Backed up."; a failure with a null message falls back to "Backup
        // failed.".
        CloudSyncManager.backupNow(this) { ok, message -> cloudDone(ok, if (ok) "Backed up." else message ?: "Backup failed.") }
    }

    private fun runRestore() {
        binding.cloudRestoreProgress.visibility = View.VISIBLE
        CloudSyncManager.restoreNow(this) { ok, message ->
            if (!ok && SyncPasscodeDialogs.isPasscodeError(message)) {
                // The passcode on file doesn't open this backup: ask for the backup's own.
                SyncCrypto.clearPasscode(this)
                // Once a passcode is entered the restore starts over; cloudDone below still shows
                // this failure first.
                SyncPasscodeDialogs.promptEnterPasscode(this) { runRestore() }
            }
            // A restore replaces providers and favorites, so the guide is asked to refresh.
            if (ok) setAction("refresh")
            cloudDone(ok, if (ok) "Restored from backup." else message ?: "Restore failed.")
        }
    }

    @OptIn(ExperimentalCoilApi::class)
    private fun clearImageCache() {
        val loader = Coil.imageLoader(this)
        // The memory cache is cleared on the main thread and the disk cache on IO, and the toast
        // waits until the disk clear has ended.
        loader.memoryCache?.clear()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { loader.diskCache?.clear() }
            toast("Image cache cleared")
        }
    }

    private fun copySupportId() {
        val id = BillingManager.supportId()
        // Returning toast's Unit ends the method early, so nothing is copied when the ID is blank.
        if (id.isBlank()) return toast("Support ID unavailable")
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Support ID", id))
        toast("Support ID copied")
    }

    private companion object {
        /**
         * Same string as the result extra, used here as the saved-state key.
         */
        const val KEY_ACTION = "settings_action"
        const val KEY_DEVELOPER = "developer_unlocked"
        /**
         * Parallel lists: MODE_LABELS[i] names DEVICE_MODES[i], so changing the order of one
         * without the other mislabels modes.
         */
        val DEVICE_MODES = listOf(DeviceProfile.MODE_AUTO, DeviceProfile.MODE_PHONE, DeviceProfile.MODE_TABLET, DeviceProfile.MODE_TV)
        val MODE_LABELS = listOf("Auto", "Phone", "Tablet", "TV")
        /**
         * Index positions match the values stored under "font_size" and
         * "swipe_channel_sensitivity".
         */
        val FONT_SIZES = listOf("Small", "Default", "Large", "Extra large")
        val SENSITIVITIES = listOf("Off", "Low", "Medium", "High")
        /** Key, label and the default its reader uses. */
        val GUIDE_OPTIONS = listOf(
            Triple("show_time_line", "Show the current-time line", false),
            Triple("clock_24_hour", "24-hour clock", false),
            Triple("show_channel_numbers", "Show channel numbers", true),
            Triple("show_program_progress", "Show programme progress", true),
            Triple("auto_rotate_fullscreen", "Rotate to fullscreen (phone)", true),
        )
    }
}

/** Frames-per-second readout over every resumed screen while the developer switch is on. */
private object FpsCounter : Application.ActivityLifecycleCallbacks, Choreographer.FrameCallback {
    /**
     * Read by the developer switch for its starting state; kept only in this object, so it is
     * false again after the process restarts.
     */
    var on = false
        private set
    /**
     * The overlay on the resumed screen, or null while paused or off.
     */
    private var label: TextView? = null
    private var frames = 0
    private var windowStartNs = 0L

    /**
     * Unregistering first keeps the callbacks from being registered twice; on enable, the calling
     * activity is attached directly, since it is already resumed and won't get onActivityResumed.
     */
    fun set(activity: Activity, enabled: Boolean) {
        on = enabled
        activity.application.unregisterActivityLifecycleCallbacks(this)
        detach()
        if (enabled) {
            activity.application.registerActivityLifecycleCallbacks(this)
            onActivityResumed(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Removes any old label and pending callback first, so only one overlay and one frame loop
        // exist.
        detach()
        label = TextView(activity).apply {
            text = "-- FPS"
            setTextColor(Color.GREEN)
            setBackgroundColor(0x99000000.toInt())
        }
        activity.findViewById<FrameLayout>(android.R.id.content)
            .addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // Counting restarts on each screen; windowStartNs 0 makes doFrame open a fresh window at
        // its first frame.
        frames = 0
        windowStartNs = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Pausing removes the overlay and stops the callbacks, so nothing is counted off-screen.
     */
    override fun onActivityPaused(activity: Activity) = detach()

    private fun detach() {
        Choreographer.getInstance().removeFrameCallback(this)
        label?.let { (it.parent as? ViewGroup)?.removeView(it) }
        label = null
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (windowStartNs == 0L) windowStartNs = frameTimeNanos
        frames++
        val elapsed = frameTimeNanos - windowStartNs
        // The readout updates once a second with the frames drawn in that second.
        if (elapsed >= 1_000_000_000L) {
            // Integer maths: e.g. 58 frames over 1,020,000,000 ns gives 58 × 1,000,000,000 /
            // 1,020,000,000 = 56 FPS.
            label?.text = "${frames * 1_000_000_000L / elapsed} FPS"
            frames = 0
            windowStartNs = frameTimeNanos
        }
        // A frame callback runs only once, so it is posted again each frame; detach ends the loop.
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Required by the interface; only resume and pause matter here.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
