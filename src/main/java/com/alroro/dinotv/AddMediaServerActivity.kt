/*
 * Adds a media server profile of one of three types and returns RESULT_OK once one is saved. For
 * Plex, the activity requests a linking PIN and shows its code. It then waits for the link in a
 * separate job, stores the account token and lists the account's servers. One server connects
 * directly; otherwise a multi-choice dialog picks which to save. Jellyfin and Emby log in with
 * address, username and password and save a single profile. All paths report through one shared
 * status area driven by setLoading, showError and clearStatus.
 */
package com.alroro.dinotv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.alroro.dinotv.databinding.ActivityAddMediaServerBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AddMediaServerActivity : AppCompatActivity() {
    private lateinit var viewBinding: com.alroro.dinotv.databinding.ActivityAddMediaServerBinding

    /**
     * One of "plex", "jellyfin" or "emby"; for Jellyfin/Emby it becomes the saved profile's type,
     * for Plex it only decides which section is shown.
     */
    private var selectedType = "plex"
    /**
     * Holds only the coroutine waiting on awaitLink, not the one calling createPin, so cancelling
     * it stops an earlier PIN from reaching finishLinking.
     */
    private var linkJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        viewBinding = ActivityAddMediaServerBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.typePlex.setOnClickListener { selectType("plex") }
        viewBinding.typeJellyfin.setOnClickListener { selectType("jellyfin") }
        viewBinding.typeEmby.setOnClickListener { selectType("emby") }
        viewBinding.getCode.setOnClickListener { requestLinkCode() }
        viewBinding.plexPickServer.setOnClickListener { pickFromLinkedAccount() }
        viewBinding.openPlexLink.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PlexRepository.PLEX_TV_BASE + "link")))
        }
        viewBinding.connectJellyfinEmby.setOnClickListener { connectJellyfinEmby() }
        viewBinding.cancel.setOnClickListener { finish() }

        // The field already defaults to "plex", but the section visibility, button highlight and
        // pick-server button still need their first evaluation.
        selectType("plex")
    }

    override fun onDestroy() {
        linkJob?.cancel()
        super.onDestroy()
    }

    private fun selectType(type: String) {
        selectedType = type
        // Leaving a type stops any link wait so an old PIN cannot complete linking behind a
        // Jellyfin or Emby form.
        linkJob?.cancel()
        clearStatus()
        viewBinding.codeContainer.isVisible = false
        viewBinding.comingSoon.isVisible = false
        viewBinding.plexSection.isVisible = type == "plex"
        viewBinding.jellyfinEmbySection.isVisible = type != "plex"
        // Re-evaluate the "add from account" button: it only appears for Plex
        // and only once a Plex account is linked.
        viewBinding.plexPickServer.isVisible =
            type == "plex" && PlexAccountStore.token(this) != null
        // The chosen type is drawn at full alpha and selected, the other two at 0.58 alpha and
        // unselected.
        listOf(
            viewBinding.typePlex to "plex",
            viewBinding.typeJellyfin to "jellyfin",
            viewBinding.typeEmby to "emby",
        ).forEach { (button, value) ->
            button.alpha = if (value == type) 1f else 0.58f
            button.isSelected = value == type
        }
    }

    private fun requestLinkCode() {
        // A new code replaces the old one, so the previous wait is cancelled; the button stays
        // disabled until createPin answers so taps cannot stack requests.
        linkJob?.cancel()
        setLoading("Requesting a linking code…")
        viewBinding.getCode.isEnabled = false
        lifecycleScope.launch {
            PlexRepository.createPin()
                .onSuccess { pin ->
                    setLoading(null)
                    viewBinding.codeContainer.isVisible = true
                    viewBinding.linkCode.text = pin.code
                    viewBinding.getCode.text = "Get a new code"
                    viewBinding.getCode.isEnabled = true
                    // Launched as its own job so selectType, a later code request or onDestroy can
                    // cancel just the wait while the code stays on screen.
                    linkJob = lifecycleScope.launch {
                        setLoading("Waiting for you to link at plex.tv/link…")
                        PlexRepository.awaitLink(pin.id)
                            .onSuccess { token -> finishLinking(token) }
                            .onFailure {
                                showError(it.message ?: "The linking code expired. Get a new one and try again.")
                            }
                    }
                }
                .onFailure {
                    viewBinding.getCode.isEnabled = true
                    showError(it.message ?: "Couldn't get a linking code from Plex")
                }
        }
    }

    /**
     * Connect one of the servers on the already linked Plex account, without
     * a new linking code. A single server connects in one tap; several open
     * the picker; if the servers can't be loaded, the stored token is cleared.
     */
    private fun pickFromLinkedAccount() {
        val token = PlexAccountStore.token(this)
        if (token == null) {
            showError("Link your Plex account first with a linking code.")
            return
        }
        setLoading("Loading the servers on your Plex account…")
        lifecycleScope.launch {
            PlexRepository.listServers(token)
                .onSuccess { servers ->
                    setLoading(null)
                    // Only exactly one server connects without asking; an empty list also goes to
                    // the picker, where pressing Add with nothing ticked just clears the status.
                    if (servers.size == 1) {
                        setLoading("Connecting to \"${servers.first().name}\"…")
                        connectPlexServers(servers, token)
                    } else {
                        showServerPicker(servers, token)
                    }
                }
                .onFailure {
                    // Forget the stored token and point to the linking-code path.
                    PlexAccountStore.clear(this@AddMediaServerActivity)
                    viewBinding.plexPickServer.isVisible = false
                    setLoading(null)
                    showError(
                        (it.message ?: "Couldn't load your Plex servers.") +
                            " Get a new linking code below to reconnect.",
                    )
                }
        }
    }

    private fun finishLinking(authToken: String) {
        // Remember the linked Plex account so servers can later be added from
        // it without a new linking code.
        PlexAccountStore.saveToken(this, authToken)
        setLoading("Looking for your Plex server…")
        lifecycleScope.launch {
            PlexRepository.listServers(authToken)
                .onSuccess { servers ->
                    if (servers.size == 1) {
                        connectPlexServers(servers, authToken)
                    } else {
                        setLoading(null)
                        showServerPicker(servers, authToken)
                    }
                }
                .onFailure { showError(it.message ?: "Couldn't find your Plex server") }
        }
    }

    /**
     * Several Plex servers on the account: let the user pick one or more to
     * add. Each ticked server is connected and saved as its own profile.
     */
    private fun showServerPicker(servers: List<PlexResourceDto>, authToken: String) {
        // Servers the account does not own get a "(shared)" suffix; names, checked and servers
        // share indexes.
        val names = servers.map { if (it.owned) it.name else "${it.name}  (shared)" }.toTypedArray()
        // Every server starts ticked; the listener writes each toggle into this array, which the
        // Add button reads afterwards.
        val checked = BooleanArray(servers.size) { true }
        AlertDialog.Builder(this, R.style.Theme_DinoTV_Dialog)
            .setTitle("Choose Plex servers to add")
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("Add") { dialog, _ ->
                dialog.dismiss()
                val chosen = servers.filterIndexed { i, _ -> checked[i] }
                // Nothing ticked means nothing is connected and the activity stays open with a
                // cleared status.
                if (chosen.isEmpty()) {
                    clearStatus()
                    return@setPositiveButton
                }
                setLoading(
                    if (chosen.size == 1) "Connecting to \"${chosen.first().name}\"…"
                    else "Connecting to ${chosen.size} servers…",
                )
                // connectPlexServers suspends, so it needs a coroutine even though the dialog
                // callback is not one.
                lifecycleScope.launch { connectPlexServers(chosen, authToken) }
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                clearStatus()
            }
            .setOnCancelListener { clearStatus() }
            .show()
    }

    /**
     * Build a connection for each chosen server and save one profile per
     * server. A single-server pick may use the typed name. Finishes with
     * RESULT_OK once at least one server is added.
     */
    private suspend fun connectPlexServers(servers: List<PlexResourceDto>, authToken: String) {
        val single = servers.size == 1
        // Read once up front; it only matters when exactly one server is being connected.
        val typedName = viewBinding.serverName.text.toString().trim()
        var added = 0
        val failed = mutableListOf<String>()
        for (resource in servers) {
            val built = PlexRepository.buildConnection(resource, authToken)
            // A failed build is recorded by name and skipped, so one unreachable server does not
            // stop the rest.
            if (built.isFailure) failed += resource.name
            val connection = built.getOrNull() ?: continue
            val allUrls = connection.allConnections.map { it.uri }
            // Reuse the id and a non-blank display name of an existing profile
            // for the same server.
            val existing = MediaServerProfileStore.all(this).firstOrNull { p ->
                p.type == "plex" && (p.serverUrl == connection.serverUrl ||
                    (p.connections.any { it.isNotBlank() && it in allUrls }))
            }
            // For a single server the typed name beats even an existing profile's name; for
            // several, a non-blank existing name is kept, else the server's own name, e.g. typed
            // "" with server "Den" gives "Den".
            val name = when {
                single -> typedName.ifBlank { connection.name }
                existing != null -> existing.name?.takeIf { it.isNotBlank() } ?: connection.name
                else -> connection.name
            }
            MediaServerProfileStore.addOrUpdate(
                this,
                MediaServerProfile(
                    id = existing?.id ?: "",
                    type = "plex",
                    name = name,
                    serverUrl = connection.serverUrl,
                    accessToken = connection.accessToken,
                    connections = allUrls,
                ),
            )
            added++
        }
        setLoading(null)
        // Nothing saved keeps the activity open; with an empty server list, failed is empty and
        // the generic wording is used, otherwise e.g. "Couldn't connect to Home, Office.".
        if (added == 0) {
            showError("Couldn't connect to ${failed.joinToString(", ").ifBlank { "the selected server(s)" }}.")
            return
        }
        // A toast is used because the activity finishes right after; e.g. three chosen with
        // "Office" failing shows "Added 2. Couldn't reach: Office".
        if (failed.isNotEmpty()) {
            Toast.makeText(
                this,
                "Added $added. Couldn't reach: ${failed.joinToString(", ")}",
                Toast.LENGTH_LONG,
            ).show()
        }
        setResult(RESULT_OK)
        finish()
    }

    private fun connectJellyfinEmby() {
        val url = viewBinding.serverUrl.text.toString().trim()
        val username = viewBinding.username.text.toString().trim()
        // The password is not trimmed, and an empty one is allowed past the check below.
        val password = viewBinding.password.text.toString()
        if (url.isBlank() || username.isBlank()) {
            showError("Enter a server address and username to continue.")
            return
        }
        setLoading("Connecting to server…")
        // Captured before the coroutine starts, so switching type during login cannot change the
        // type saved.
        val type = selectedType
        viewBinding.connectJellyfinEmby.isEnabled = false
        lifecycleScope.launch {
            JellyfinEmbyRepository.authenticate(url, username, password)
                .onSuccess { authentication ->
                    val name = viewBinding.jellyfinEmbyServerName.text.toString().trim()
                        .ifBlank { MediaServerProfileStore.defaultName(type, url) }
                    MediaServerProfileStore.addOrUpdate(
                        this@AddMediaServerActivity,
                        MediaServerProfile(
                            id = "",
                            type = type,
                            name = name,
                            serverUrl = url,
                            accessToken = authentication.accessToken,
                            userId = authentication.user.id,
                            username = username,
                        ),
                    )
                    viewBinding.connectJellyfinEmby.isEnabled = true
                    setLoading(null)
                    setResult(RESULT_OK)
                    finish()
                }
                .onFailure {
                    viewBinding.connectJellyfinEmby.isEnabled = true
                    showError(it.message ?: "Couldn't connect to this server.")
                }
        }
    }

    private fun setLoading(message: String?) {
        // Every progress update hides any earlier error; passing null hides the progress bar and
        // text as well.
        viewBinding.error.isVisible = false
        viewBinding.progress.isVisible = message != null
        viewBinding.progressText.isVisible = message != null
        viewBinding.progressText.text = message
    }

    private fun showError(message: String) {
        // The error replaces the progress indicator instead of showing beside it.
        viewBinding.progress.isVisible = false
        viewBinding.progressText.isVisible = false
        viewBinding.error.isVisible = true
        viewBinding.error.text = message
    }

    private fun clearStatus() {
        // Used when the user backs out of the picker, so neither a spinner nor a stale error is
        // left behind.
        viewBinding.progress.isVisible = false
        viewBinding.progressText.isVisible = false
        viewBinding.error.isVisible = false
    }
}
