package com.alroro.dinotv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alroro.dinotv.databinding.ActivityLoginBinding
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private var retryAction: (() -> Unit)? = null
    /**
     * Holds "xtream" or "m3u". The connect flow treats any value other than "xtream" as M3U.
     */
    private var selectedType = "xtream"
    /**
     * Null means the form saves a new provider. Otherwise it holds the id that is re-saved in
     * place.
     */
    private var editingProfileId: String? = null
    /**
     * Blank means the Details button stays hidden.
     */
    private var technicalDetails = ""

    /** When true, show the provider manager and do NOT auto-launch the guide
     *  even if a provider is already configured. Set via [EXTRA_MANAGE_PROVIDERS]. */
    private val manageMode: Boolean
        get() = intent.getBooleanExtra(EXTRA_MANAGE_PROVIDERS, false)

    /**
     * Registered as a field so it exists before the activity starts, which the Activity Result API
     * requires.
     */
    private val pickM3u = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importM3uFile(uri)
    }

    /** Google Sign-In, launched from the login screen to restore a cloud backup
     *  before any provider exists. handleSignInResult signs in and reports the
     *  result back. */
    private val cloudSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        CloudSyncManager.handleSignInResult(this, result.data) { ok, message ->
            onRestoreSignInComplete(ok, message)
        }
    }

    private fun onRestoreSignInComplete(ok: Boolean, message: String?) {
        if (ok) {
            Toast.makeText(this, "Signed in" + (if (message != null) " as $message" else ""), Toast.LENGTH_SHORT).show()
            // Register this device against the account before restoring, and
            // bounce to Manage Devices if the device limit is full.
            if (DeviceManager.isLimitEnabled(this)) {
                // The restore below starts without waiting for this callback. LimitReached only
                // opens Manage Devices on top of this screen.
                DeviceManager.registerThisDevice(this) { result ->
                    if (result is DeviceManager.Result.LimitReached) {
                        startActivity(Intent(this, ManageDevicesActivity::class.java))
                    }
                }
            }
            runCloudRestore()
        } else if (!isSignInCancelled(message)) {
            Toast.makeText(this, message ?: "Sign-in failed", Toast.LENGTH_LONG).show()
        }
    }

    private fun isSignInCancelled(message: String?): Boolean {
        val lower = message?.lowercase() ?: return false
        // A message containing "12501" or "cancel", in any case, counts as a user cancel and shows
        // no toast. A null message is not a cancel, so it shows "Sign-in failed".
        return "12501" in lower || "cancel" in lower
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Returning here skips all listener setup. A configured device only passes through this
        // screen on its way to the guide.
        if (Session.isConfigured(this) && !manageMode) {
            // A provider exists. If the device is restricted to one free
            // provider, route the user to keep it instead of the guide.
            if (ProviderProfileStore.isRestrictedToOne(this)) {
                // Re-check the entitlement before gating.
                lifecycleScope.launch {
                    // The entitlement is refreshed before the free-provider gate, so a renewed
                    // entitlement can lift the restriction first.
                    BillingManager.refreshEntitlement(this@LoginActivity)
                    enforceFreeProviderLimitThen {
                        showProUpsellIfNeeded { DeviceProfile.launchCorrectGuide(this@LoginActivity) }
                    }
                }
            } else {
                // Before the guide, show the Pro upsell if it applies.
                showProUpsellIfNeeded {
                    DeviceProfile.launchCorrectGuide(this@LoginActivity)
                }
            }
            return
        }

        binding.sourceXtream.setOnClickListener { selectSource("xtream") }
        binding.sourceM3u.setOnClickListener { selectSource("m3u") }
        // Let the user pick a .m3u/.m3u8 from device storage. Guarded: a device
        // with no file picker should not crash the whole screen.
        binding.pickM3uFile.setOnClickListener {
            try {
                // Any MIME type is accepted. The only content check after import is that the copy
                // is not empty.
                pickM3u.launch(arrayOf("*/*"))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "No file picker on this device — enter the M3U playlist URL in the field instead.", Toast.LENGTH_LONG).show()
            }
        }
        binding.signIn.setOnClickListener { connect() }
        binding.retry.setOnClickListener { retryAction?.invoke() }
        binding.details.setOnClickListener { toggleDetails() }

        // Cancel is only useful when opened as the manage screen while a
        // connection already exists; a fresh login has nothing to go back to.
        binding.cancelManage.visibility =
            if (manageMode && Session.isConfigured(this)) View.VISIBLE else View.GONE
        binding.cancelManage.setOnClickListener { finish() }

        // "Restore from backup": pull providers and settings down from the
        // cloud without first adding a provider.
        binding.restoreFromBackup.setOnClickListener { onRestoreFromBackupTapped() }

        // This sets the default source and resets the form fields and status.
        selectSource("xtream")
        renderSavedProviders()
        setupKeyboardFloating()

        // The device is over its free-provider limit: make the user choose the
        // ONE provider they keep for free, else upgrade to Pro.
        if (ProviderProfileStore.needsFreeProviderChoice(this)) {
            // This can appear over the manage screen too, since the needsFreeProviderChoice check
            // does not depend on manageMode.
            showFreeProviderChooser { chosen ->
                ProviderProfileStore.activate(this, chosen)
                renderSavedProviders()
            }
        }
    }

    /** When the paywall is enabled and Pro isn't unlocked, re-check the
     *  entitlement, call [onProceed], and open the paywall if there is neither
     *  an active entitlement nor an active trial. Otherwise just calls
     *  [onProceed]. */
    private fun showProUpsellIfNeeded(onProceed: () -> Unit) {
        // This is a local check first, so an unlocked or paywall-free device never waits on the
        // entitlement refresh.
        if (BillingManager.isPaywallEnabled(this) && !BillingManager.isEffectivelyUnlocked(this)) {
            lifecycleScope.launch {
                val active = BillingManager.refreshEntitlement(this@LoginActivity)
                if (!active && !BillingManager.isTrialActive(this@LoginActivity)) {
                    // Both branches call onProceed. The paywall is started after it, so it is
                    // launched last and never replaces the guide.
                    onProceed()
                    startActivity(Intent(this@LoginActivity, PaywallActivity::class.java))
                } else {
                    onProceed()
                }
            }
            return
        }
        onProceed()
    }

    /**
     * "Restore from backup" tapped on the login screen. When not signed in to
     * cloud sync yet, sign in first, THEN pull the backup down. A device
     * already signed in restores directly after confirmation.
     */
    private fun onRestoreFromBackupTapped() {
        // The configuration check comes first, so sign-in is never offered where cloud backup is
        // unavailable.
        if (!CloudSyncManager.isConfigured(this)) {
            Toast.makeText(this, "Cloud backup isn't set up in this build yet.", Toast.LENGTH_LONG).show()
            return
        }
        if (!CloudSyncManager.isSignedIn()) {
            // On TV only Google sign-in is offered, with a hint to link an
            // Apple-account backup to Google on the phone first. Other devices
            // get a choice of Google or Apple.
            val launchGoogle = {
                val client = CloudSyncManager.signInClient(this)
                if (client == null) {
                    Toast.makeText(this, "Cloud backup isn't set up in this build yet.", Toast.LENGTH_LONG).show()
                } else {
                    cloudSignInLauncher.launch(client.signInIntent)
                }
            }
            if (DeviceProfile.isPhysicalTv(this)) {
                AlertDialog.Builder(this)
                    .setTitle("Restore from backup")
                    .setMessage(
                        "On TV, sign in with Google. " +
                        "If your backup is under an Apple account, first link Google to it on your phone " +
                        "(Settings › Cloud Sync › Link another sign-in), then sign in with Google here."
                    )
                    .setPositiveButton("Sign in with Google") { _, _ -> launchGoogle() }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle("Restore from backup")
                    .setItems(arrayOf("Sign in with Google", "Sign in with Apple")) { _, which ->
                        when (which) {
                            // These indexes follow the order of the items array above.
                            0 -> launchGoogle()
                            1 -> CloudSyncManager.signInWithApple(this) { ok, message ->
                                onRestoreSignInComplete(ok, message)
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        } else {
            AlertDialog.Builder(this)
                .setTitle("Restore from backup?")
                .setMessage("This pulls your providers, media servers, favorites and show/hide settings from your cloud backup onto this device.")
                .setPositiveButton("Restore") { _, _ -> runCloudRestore() }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun runCloudRestore() {
        // The button stays disabled until the restore callback, so two restores cannot overlap.
        binding.restoreProgress.visibility = View.VISIBLE
        binding.restoreFromBackup.isEnabled = false
        CloudSyncManager.restoreNow(this) { ok, message ->
            binding.restoreProgress.visibility = View.GONE
            binding.restoreFromBackup.isEnabled = true
            if (ok) {
                Toast.makeText(this, "Restored from backup.", Toast.LENGTH_SHORT).show()
                // A restored provider goes straight to the guide, without the Pro upsell.
                if (Session.isConfigured(this)) {
                    // A provider came back: go set up the player, same as connecting.
                    DeviceProfile.launchCorrectGuide(this)
                    finish()
                } else {
                    renderSavedProviders()
                }
            } else if (SyncPasscodeDialogs.isPasscodeError(message)) {
                // The passcode on file doesn't match the backup's, so clear it
                // and ask for the backup's passcode.
                SyncCrypto.clearPasscode(this)
                // After a new passcode is entered, the restore runs again. It can loop until the
                // passcode matches or the user stops.
                SyncPasscodeDialogs.promptEnterPasscode(this) { runCloudRestore() }
            } else {
                Toast.makeText(this, message ?: "Restore failed.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun selectSource(type: String) {
        selectedType = type
        clearStatus()
        val m3u = type == "m3u"
        binding.m3uUrl.visibility = if (m3u) View.VISIBLE else View.GONE
        // Picking a file off device storage isn't offered on a physical TV.
        binding.pickM3uFile.visibility = if (m3u && !DeviceProfile.isPhysicalTv(this)) View.VISIBLE else View.GONE
        binding.xmltvUrl.visibility = if (m3u) View.VISIBLE else View.GONE
        binding.server.visibility = if (m3u) View.GONE else View.VISIBLE
        binding.username.visibility = if (m3u) View.GONE else View.VISIBLE
        binding.password.visibility = if (m3u) View.GONE else View.VISIBLE
        binding.signIn.isEnabled = true
        binding.signIn.alpha = 1f
        listOf(binding.sourceXtream to "xtream", binding.sourceM3u to "m3u").forEach { (button, value) ->
            button.alpha = if (value == type) 1f else 0.58f
            button.isSelected = value == type
        }
    }

    private fun importM3uFile(uri: Uri) = lifecycleScope.launch {
        try {
            val displayName = queryDisplayName(uri)
            // Copy the picked content into app storage so it can be read later
            // via a "file://" source.
            val out = File(filesDir, "imported_${System.currentTimeMillis()}.m3u")
            // A null stream from openInputStream skips the copy and falls through to the throw.
            withContext(Dispatchers.IO) {
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(out).use { input.copyTo(it) }
                } ?: throw ProviderConnectionException("Couldn't open the selected file.")
            }
            // The empty copy is deleted before throwing, so no zero-byte file is left in filesDir.
            if (out.length() == 0L) {
                out.delete()
                throw ProviderConnectionException("That file is empty. Pick a valid .m3u/.m3u8 playlist.")
            }
            selectSource("m3u")
            binding.m3uUrl.setText("file://" + out.absolutePath)
            if (binding.profileName.text.isNullOrBlank() && !displayName.isNullOrBlank()) {
                // Strip the extension for a tidier default profile name.
                binding.profileName.setText(displayName.substringBeforeLast('.').take(60))
            }
            clearStatus()
            Toast.makeText(this@LoginActivity, "Loaded ${displayName ?: "playlist"} — tap Save and Connect", Toast.LENGTH_LONG).show()
        } catch (error: Exception) {
            // A ProviderConnectionException keeps its own friendly text. Any other failure is
            // wrapped, with its message kept as the technical details.
            showError(
                error as? ProviderConnectionException
                    ?: ProviderConnectionException(
                        "Couldn't load that file. Make sure it's a valid .m3u/.m3u8 playlist.",
                        error.message ?: "",
                        cause = error
                    )
            )
        }
    }

    /**
     * Any failure, a null cursor or no rows gives null, and the caller then falls back to
     * "playlist".
     */
    private fun queryDisplayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    private fun renderSavedProviders() {
        // Always re-read both what's saved and which one is active.
        val profiles = ProviderProfileStore.all(this)
        val activeId = ProviderProfileStore.activeId(this)
        // Cleared first because this runs again after every add, remove or activate.
        binding.savedProviders.removeAllViews()
        val hasProfiles = profiles.isNotEmpty()
        // Hide the title too while empty, otherwise it floats above an empty box.
        binding.savedProvidersTitle.visibility = if (hasProfiles) View.VISIBLE else View.GONE
        binding.savedProvidersScroll.visibility = if (hasProfiles) View.VISIBLE else View.GONE
        // Build saved-provider chips directly on the LinearLayout. The active
        // chip gets a "●  " prefix so the connected provider is legible beyond
        // colour alone.
        profiles.forEach { profile ->
            val active = activeId.isNotBlank() && profile.id == activeId
            Button(this).apply {
                text = (if (active) "●  " else "") + profile.name
                isAllCaps = false
                // Removes the theme's tint so the drawable and its selected state draw unchanged.
                backgroundTintList = null
                setBackgroundResource(R.drawable.tv_button_background)
                setTextColor(ContextCompat.getColorStateList(this@LoginActivity, R.color.tv_button_text))
                // Use the real selected state so the button selector draws the highlight.
                isSelected = active
                // dp is converted to pixels and truncated. For example, 18 dp at density 2.75 is
                // 49.5, which becomes 49 px.
                setPadding(dpToPx(18), 0, dpToPx(18), 0)
                contentDescription = (if (active) "Connected to ${profile.name}. " else "Connect to ${profile.name}. ") +
                    "Hold to edit or remove."
                setOnClickListener { activateProfile(profile) }
                setOnLongClickListener { showProviderOptions(profile); true }
            }.let { chip ->
                // Wrap width at a fixed 56dp height, so chips are sized to their text.
                chip.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dpToPx(56)
                ).apply { marginEnd = dpToPx(10) }
                binding.savedProviders.addView(chip)
            }
        }
    }

    // AlertDialog builder pinned to the app's dialog theme.
    private fun themedDialog(): androidx.appcompat.app.AlertDialog.Builder =
        androidx.appcompat.app.AlertDialog.Builder(this, R.style.Theme_DinoTV_Dialog)

    private fun showProviderOptions(profile: ProviderProfile) {
        themedDialog().setTitle(profile.name)
            .setItems(arrayOf("Edit", "Remove")) { _, which ->
                when (which) {
                    0 -> startEditing(profile)
                    1 -> confirmRemove(profile)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmRemove(profile: ProviderProfile) {
        themedDialog()
            .setTitle("Remove ${profile.name}?")
            .setMessage("This removes only this saved provider. Your favorites and settings are kept.")
            .setPositiveButton("Remove") { _, _ ->
                ProviderProfileStore.remove(this, profile.id)
                // Stops editing the removed profile, so the next save counts as a new provider
                // instead of re-saving the removed id.
                if (editingProfileId == profile.id) cancelEditing()
                renderSavedProviders()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun startEditing(profile: ProviderProfile) {
        editingProfileId = profile.id
        selectSource(profile.type)
        binding.profileName.setText(profile.name)
        binding.server.setText(profile.server)
        binding.username.setText(profile.username)
        binding.password.setText(profile.password)
        binding.m3uUrl.setText(profile.m3uUrl)
        binding.xmltvUrl.setText(profile.xmlTvUrl)
        binding.signIn.text = "Update and Connect"
        clearStatus()
        binding.root.scrollTo(0, 0)
    }

    private fun cancelEditing() {
        editingProfileId = null
        binding.signIn.text = "Save and Connect"
        // Only the name is cleared. The other fields keep whatever text they hold.
        binding.profileName.setText("")
    }

    private fun setupKeyboardFloating() {
        val scrollToField = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val action = Runnable {
                    // Float the active input a bit higher for an iOS-style keyboard shift.
                    val r = Rect(0, 0, v.width, v.height + dpToPx(140))
                    // The rectangle reaches 140 dp below the field, so scrolling leaves that much
                    // room beneath it.
                    v.requestRectangleOnScreen(r, false)
                }
                // The first pass runs after the current layout. The second runs 250 ms later, once
                // the keyboard has resized the window.
                binding.root.post(action)
                // Run again after the keyboard layout settles.
                binding.root.postDelayed(action, 250)
            }
        }
        listOf(
            binding.profileName,
            binding.server,
            binding.username,
            binding.password,
            binding.m3uUrl,
            binding.xmltvUrl
        ).forEach { it.onFocusChangeListener = scrollToField }
    }

    private fun activateProfile(profile: ProviderProfile) {
        // Only usable providers may be activated directly.
        if (!ProviderProfileStore.canUseProvider(this, profile.id)) {
            if (ProviderProfileStore.needsFreeProviderChoice(this)) {
                // The user tapped a non-free provider while a free choice is
                // pending: offer the chooser with this one preselected.
                showFreeProviderChooser(preselectId = profile.id) { chosen ->
                    doActivateProfile(chosen)
                }
            } else {
                // Switching to another playlist is a multi-playlist feature.
                BillingManager.requireProOrPrompt(this, "Multiple playlists") { doActivateProfile(profile) }
            }
            return
        }
        doActivateProfile(profile)
    }

    private fun doActivateProfile(profile: ProviderProfile) {
        // Retry re-enters activateProfile, not doActivateProfile, so the usage gate is checked
        // again.
        retryAction = { activateProfile(profile) }
        setLoading("Connecting to ${profile.name}…")
        lifecycleScope.launch {
            try {
                ProviderProfileStore.activate(this@LoginActivity, profile)
                validateActiveProfile(profile.type)
                showSuccess("Connected successfully")
                // Keeps the success message on screen briefly before the guide opens.
                delay(450)
                DeviceProfile.launchCorrectGuide(this@LoginActivity)
            } catch (error: Exception) {
                showError(ProviderConnectionError.from(profile.type, error))
            } finally {
                // Skipped once finishing, so views are not updated while the activity is closing.
                if (!isFinishing) setLoading(null)
            }
        }
    }

    /**
     * Cold-start gate: if this device is restricted to one free provider but
     * isn't sitting on that provider, force the free pick (or switch to it)
     * before proceeding to the guide. Otherwise calls [proceed] directly.
     */
    private fun enforceFreeProviderLimitThen(proceed: () -> Unit) {
        // A free choice is pending: must choose the free one first.
        if (ProviderProfileStore.needsFreeProviderChoice(this)) {
            // The upsell is not shown on this path. Only the chosen provider is activated and the
            // guide opened.
            showFreeProviderChooser { chosen -> switchToFreeAndLaunch(chosen) }
            return
        }
        // Restricted to one: make the free one active if it isn't.
        if (ProviderProfileStore.isRestrictedToOne(this)) {
            val freeId = ProviderProfileStore.freeProviderId(this)
            val activeId = ProviderProfileStore.activeId(this)
            // A blank free id, or one that no longer matches a saved profile, falls through to
            // proceed() unchanged.
            if (freeId.isNotBlank() && activeId != freeId) {
                val free = ProviderProfileStore.all(this).firstOrNull { it.id == freeId }
                if (free != null) {
                    switchToFreeAndLaunch(free)
                    return
                }
            }
        }
        // Unrestricted, or it's already the free one: just proceed.
        proceed()
    }

    private fun switchToFreeAndLaunch(profile: ProviderProfile) {
        ProviderProfileStore.activate(this, profile)
        DeviceProfile.launchCorrectGuide(this)
    }

    /**
     * Present the saved providers and make the user pick the ONE that becomes
     * their free provider. Not dismissible: they either choose one to keep, or
     * upgrade to Pro.
     */
    private fun showFreeProviderChooser(preselectId: String? = null, onChosen: (ProviderProfile) -> Unit) {
        val profiles = ProviderProfileStore.all(this)
        // With no saved profiles, onChosen never runs, so the caller's continuation does not
        // happen.
        if (profiles.isEmpty()) return
        val names = profiles.map { it.name }.toTypedArray()
        // A specific provider tapped by the user wins; otherwise default to the
        // currently active one.
        val targetId = preselectId ?: ProviderProfileStore.activeId(this)
        // An id that is not found gives -1, which is raised to 0, so the first provider is
        // preselected.
        var selected = profiles.indexOfFirst { it.id == targetId }.coerceAtLeast(0)
        themedDialog()
            .setTitle("Your 7-day trial has ended")
            .setSingleChoiceItems(names, selected) { _, which -> selected = which }
            .setCancelable(false)
            .setPositiveButton("Use this one for free") { _, _ ->
                val chosen = profiles[selected]
                // The free id is stored before onChosen, so any activation in the callback already
                // sees the restriction settled.
                ProviderProfileStore.setFreeProviderId(this, chosen.id)
                onChosen(chosen)
            }
            .setNeutralButton("Upgrade to Pro") { _, _ ->
                startActivity(
                    Intent(this, PaywallActivity::class.java)
                        .putExtra("feature", "Multiple playlists")
                )
            }
            .show()
    }

    private fun connect() {
        // Editing an existing provider re-saves it in place, so let it through.
        // Only a NEW provider when others already exist is gated behind Pro.
        if (editingProfileId != null) {
            // An edit re-saves in place and skips the Pro check. Only a new provider is gated, and
            // only when one or more already exist.
            performConnect()
        } else if (ProviderProfileStore.all(this).isNotEmpty()) {
            BillingManager.requireProOrPrompt(this, "Multiple playlists") { performConnect() }
        } else {
            // First-ever provider.
            performConnect()
        }
    }

    private fun performConnect() {
        // Retry re-runs connect(), so the Pro gate is applied again.
        retryAction = { connect() }
        setLoading("Connecting to provider…")
        val previousActiveId = ProviderProfileStore.activeId(this)
        val previous = ProviderProfileStore.all(this).firstOrNull { it.id == previousActiveId }
        lifecycleScope.launch {
            try {
                val requestedName = binding.profileName.text.toString().trim()
                // Any selectedType other than "xtream" takes the M3U branch.
                val profile = if (selectedType == "xtream") {
                    val url = binding.server.text.toString().trim()
                    val username = binding.username.text.toString().trim()
                    // The password is used as typed, without trimming.
                    val password = binding.password.text.toString()
                    if (url.isBlank() || username.isBlank() || password.isBlank()) {
                        throw ProviderConnectionException("Enter the server address, username, and password.")
                    }
                    // A normalize failure becomes a friendly error, with the raw server value in
                    // the details.
                    val normalized = runCatching { Session.normalize(url) }.getOrElse { error ->
                        throw ProviderConnectionException(
                            "The server address is invalid. Include http:// or https:// and the correct port.",
                            "Server value: $url",
                            cause = error
                        )
                    }
                    ProviderProfile(
                        id = "",
                        name = requestedName.ifBlank {
                            ProviderProfileStore.defaultName(this@LoginActivity, selectedType, normalized, username)
                        },
                        type = selectedType,
                        server = normalized,
                        username = username,
                        password = password
                    )
                } else {
                    val url = binding.m3uUrl.text.toString().trim()
                    val xmlTv = binding.xmltvUrl.text.toString().trim()
                    if (url.isBlank()) throw ProviderConnectionException("Enter an M3U playlist URL.")
                    // An M3U URL that is really an Xtream get.php line (http/https,
                    // with username+password in the query) is promoted to an
                    // Xtream profile, so it gets login validation.
                    xtreamProfileFromM3uUrl(url, requestedName) ?: ProviderProfile(
                        id = "",
                        name = requestedName.ifBlank {
                            ProviderProfileStore.defaultName(this@LoginActivity, selectedType, url)
                        },
                        type = selectedType,
                        m3uUrl = url,
                        xmlTvUrl = xmlTv
                    )
                }

                // The candidate is made active before validation because validateActiveProfile
                // reads the credentials back through Session. It is stored with addOrUpdate only
                // after validation passes, so a failed connect adds nothing to the saved list. It
                // is then activated again with the value addOrUpdate returns.
                val finalProfile = editingProfileId?.takeIf { it.isNotBlank() }
                    ?.let { profile.copy(id = it) } ?: profile
                ProviderProfileStore.activate(this@LoginActivity, finalProfile)
                validateActiveProfile(finalProfile.type)
                val saved = ProviderProfileStore.addOrUpdate(this@LoginActivity, finalProfile)
                ProviderProfileStore.activate(this@LoginActivity, saved)
                editingProfileId = null
                showSuccess("Connected successfully")
                delay(450)
                DeviceProfile.launchCorrectGuide(this@LoginActivity)
            } catch (error: Exception) {
                // The candidate may already be active above, so the previously active provider is
                // restored when connecting or validating fails, or the session cleared if none.
                previous?.let { ProviderProfileStore.activate(this@LoginActivity, it) }
                    ?: Session.clear(this@LoginActivity)
                showError(ProviderConnectionError.from(selectedType, error))
            } finally {
                if (!isFinishing) setLoading(null)
            }
        }
    }

    /** Detect an Xtream get.php line pasted into the M3U field and return it as
     *  an Xtream profile, or null if it isn't one. Requires an http/https host
     *  on a get.php path with username+password in the query. Normalizes to the
     *  base server. */
    private fun xtreamProfileFromM3uUrl(url: String, requestedName: String): ProviderProfile? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        // Only the last path segment is compared, ignoring case. Any path before get.php is
        // dropped from the server.
        if (!(uri.lastPathSegment ?: "").equals("get.php", ignoreCase = true)) return null
        val username = uri.getQueryParameter("username")?.trim().orEmpty()
        val password = uri.getQueryParameter("password")?.trim().orEmpty()
        if (username.isBlank() || password.isBlank()) return null

        // Drop /get.php and any query to get the server base (scheme://host:port).
        val serverBase = "$scheme://$host" + (if (uri.port > 0) ":${uri.port}" else "")
        // If the base fails to normalize, null is returned and the URL stays a plain M3U profile.
        val server = runCatching { Session.normalize(serverBase) }.getOrNull() ?: return null
        return ProviderProfile(
            id = "",
            name = requestedName.ifBlank {
                ProviderProfileStore.defaultName(this, "xtream", server, username)
            },
            type = "xtream",
            server = server,
            username = username,
            password = password
        )
    }

    private suspend fun validateActiveProfile(type: String) {
        if (type == "xtream") {
            // Credentials come from Session, not from a parameter, so the profile being checked
            // must already be active.
            val info = ApiClient.api(this).login(Session.username(this), Session.password(this)).user_info
                ?: throw ProviderConnectionException(
                    "The provider returned an invalid login response.",
                    "player_api.php response did not contain user_info."
                )
            // Any auth value other than 1 is a failed login. A non-blank message from the server
            // is shown in place of the default text.
            if (info.auth != 1) {
                val message = info.message.takeUnless { it.isBlank() }
                    ?: "Incorrect username or password. Please verify your Xtream Codes credentials."
                throw ProviderConnectionException(
                    message,
                    "Xtream authentication returned auth=${info.auth}, status=${info.status.ifBlank { "unknown" }}"
                )
            }
            Log.w("DinoLogin", "Xtream auth ok; status=${info.status.ifBlank { "unknown" }}, exp_date=${info.exp_date}")
        } else if (type == "m3u") {
            // The probe runs on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) { PlaylistRepository.probe(this@LoginActivity) }
        }
    }

    private fun setLoading(message: String?) {
        val isLoading = message != null
        binding.progress.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.progressText.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.progressText.text = message.orEmpty()
        binding.signIn.isEnabled = !isLoading
        binding.sourceXtream.isEnabled = !isLoading
        binding.sourceM3u.isEnabled = !isLoading
        // Status views are hidden only when loading starts. Ending a load leaves them for
        // showSuccess or showError to set.
        if (isLoading) {
            binding.error.visibility = View.GONE
            binding.errorActions.visibility = View.GONE
            binding.errorDetails.visibility = View.GONE
            binding.success.visibility = View.GONE
        }
    }

    private fun clearStatus() {
        technicalDetails = ""
        binding.error.text = ""
        binding.error.visibility = View.GONE
        binding.success.visibility = View.GONE
        binding.errorActions.visibility = View.GONE
        binding.errorDetails.visibility = View.GONE
    }

    private fun showSuccess(message: String) {
        setLoading(null)
        binding.error.visibility = View.GONE
        binding.errorActions.visibility = View.GONE
        binding.errorDetails.visibility = View.GONE
        binding.success.text = "✓ $message"
        binding.success.visibility = View.VISIBLE
    }

    private fun showError(error: ProviderConnectionException) {
        setLoading(null)
        technicalDetails = error.technicalDetails
        binding.success.visibility = View.GONE
        binding.error.text = error.friendlyMessage
        binding.error.visibility = View.VISIBLE
        // Retry runs whatever retryAction was last set to. After an import error, that can be an
        // earlier connect.
        binding.retry.visibility = if (retryAction != null) View.VISIBLE else View.GONE
        binding.details.visibility = if (technicalDetails.isNotBlank()) View.VISIBLE else View.GONE
        binding.errorActions.visibility = if (retryAction != null || technicalDetails.isNotBlank()) View.VISIBLE else View.GONE
        // Details start collapsed for each new error.
        binding.errorDetails.visibility = View.GONE
        binding.details.text = "Details"
    }

    private fun toggleDetails() {
        // No details means no toggle, which matches showError hiding the Details button.
        if (technicalDetails.isBlank()) return
        val show = binding.errorDetails.visibility != View.VISIBLE
        binding.errorDetails.text = technicalDetails
        binding.errorDetails.visibility = if (show) View.VISIBLE else View.GONE
        binding.details.text = if (show) "Hide Details" else "Details"
    }

    companion object {
        /** Intent extra: open the provider manager instead of auto-redirecting. */
        const val EXTRA_MANAGE_PROVIDERS = "manage_providers"
    }

    /**
     * For example, 56 dp at density 2.0 is 112 px. The result is truncated toward zero.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
