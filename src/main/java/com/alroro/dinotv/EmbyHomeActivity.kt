/*
 * Runs the browsing screen for one Jellyfin or Emby server, whose URL, token, user and id arrive
 * as intent extras and are read once in onCreate. Libraries are fetched first; only then are the
 * sidebar rows built and any saved selection restored, because both map rows to the fetched list
 * by index. selectLibrary is the single entry point that routes to the Home shelves or to
 * loadLibraryContent, which fills a paged poster grid or a genre list. Content loads and searches
 * run as coroutines in lifecycleScope, held in contentJob and searchJob, and each new request
 * cancels the one it replaces. Paging, text search and the A-Z filter all read and write the same
 * grid state: gridFullItems, gridAdapter, currentQuery, selectedLetter and searchMode.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityEmbyHomeBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Landing screen for a Jellyfin / Emby server: a sidebar of the user's media
 * libraries plus a "Home" entry with Continue Watching and recently added
 * titles per library.
 */
class EmbyHomeActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra keys written by intent() and read back in onCreate; both sides must use the same
         * key, or the field quietly ends up as an empty string through orEmpty().
         */
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_USER_ID = "user_id"
        private const val EXTRA_SERVER_NAME = "server_name"
        private const val EXTRA_SERVER_TYPE = "server_type"
        private const val EXTRA_SERVER_ID = "server_id"

        /**
         * Menu group and item ids for showServerMenu. Saved servers get ID_SERVER_BASE plus their
         * list index, so the third saved server is item 102, while the three action items use 10
         * to 12.
         */
        private const val GROUP_SERVERS = 1
        private const val GROUP_ACTIONS = 2
        private const val ID_SERVER_BASE = 100
        private const val ID_ADD_SERVER = 10
        private const val ID_AUTO_CONNECT = 11
        private const val ID_ALL_SERVERS = 12

        /**
         * Bundle keys written in onSaveInstanceState and read in onCreate to bring back the
         * selected library and the Genres mode.
         */
        private const val STATE_SELECTED_KEY = "state_selected_key"
        private const val STATE_LIBRARY_MODE = "state_library_mode"

        /**
         * Packs a saved profile's connection fields into an intent for this screen; openServerHome
         * also uses it to switch to another Jellyfin or Emby server.
         */
        fun intent(context: Context, server: MediaServerProfile): Intent =
            Intent(context, EmbyHomeActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, server.serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, server.accessToken)
                .putExtra(EXTRA_USER_ID, server.userId)
                .putExtra(EXTRA_SERVER_NAME, server.name)
                .putExtra(EXTRA_SERVER_TYPE, server.type)
                .putExtra(EXTRA_SERVER_ID, server.id)
    }

    /**
     * Connection fields, assigned from the extras at the start of onCreate before any load can
     * read them; a missing extra becomes an empty string, not null.
     */
    private lateinit var serverUrl: String
    private var serverType: String = ""
    private var serverId: String = ""
    private lateinit var accessToken: String
    private lateinit var userId: String

    /**
     * Fetched libraries with Live TV removed. Sidebar row i (for i ≥ 1) and picker entry i both
     * stand for libraries[i - 1], so buildSidebar, selectLibrary and showLibraryPickerDialog all
     * depend on this order.
     */
    private var libraries: List<MediaLibraryDto> = emptyList()
    /**
     * Id of the selected library; null means the Home page.
     */
    private var selectedKey: String? = null
    /**
     * Sidebar rows in display order: index 0 is Home and the rest follow the libraries list.
     */
    private val sidebarRows = mutableListOf<TextView>()
    private lateinit var viewBinding: ActivityEmbyHomeBinding
    private var libraryMode: EmbyLibraryMode = EmbyLibraryMode.LIBRARY
    /**
     * In Genres mode, null shows the genre list and a name shows the paged grid for that genre.
     */
    private var selectedGenreName: String? = null
    /**
     * Adapter of the current grid. Each addGrid call replaces it; paging, filtering and library
     * search then update it in place.
     */
    private var gridAdapter: MediaPosterAdapter? = null
    /**
     * Unfiltered item set that applyGridFilter filters from. Appended pages extend it, and search
     * results replace it.
     */
    private var gridFullItems: List<MediaItemDto> = emptyList()
    /** The in-flight library/home load, cancelled when the selection changes. */
    private var contentJob: Job? = null
    /**
     * Describes the content currently loading or shown, so an identical
     * request while its load is still running doesn't restart it.
     */
    private var currentLoadDesc: String? = null
    /** Set once grid paging has finished. */
    private var gridPagingComplete = false
    /**
     * Selection read from the saved state and kept until the libraries arrive, because the key can
     * only be checked against the fetched list; restoreSelection clears both values.
     */
    private var pendingRestoreKey: String? = null
    private var pendingRestoreGenres = false

    /** Inline "search all libraries" bar shown on the Home page. */
    private var homeSearchBar: TextView? = null

    /**
     * True while search results fill the grid. appendGridItems drops incoming pages while it is
     * set.
     */
    private var searchMode = false
    private var currentQuery = ""
    private var selectedLetter: String? = null // A-Z or "#" when filtering
    /**
     * Id of the "#" letter view, or -1 before the first A-Z sidebar is built. The grid adapter
     * gets it through a lambda, so it always reads the current value.
     */
    private var firstAzLetterId: Int = -1
    /**
     * Insertion-ordered map from letter to view: "#" first, then A to Z.
     */
    private val azLetterViews = linkedMapOf<String, TextView>()
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        viewBinding = ActivityEmbyHomeBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // getStringExtra returns null for a missing key; orEmpty turns that into "" so the
        // lateinit fields are always initialized.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        serverType = intent.getStringExtra(EXTRA_SERVER_TYPE).orEmpty()
        serverId = intent.getStringExtra(EXTRA_SERVER_ID).orEmpty()
        viewBinding.serverName.text = intent.getStringExtra(EXTRA_SERVER_NAME).orEmpty()

        viewBinding.modeLibrary.setOnClickListener { setLibraryMode(EmbyLibraryMode.LIBRARY) }
        viewBinding.modeGenres.setOnClickListener { setLibraryMode(EmbyLibraryMode.GENRES) }
        viewBinding.searchButton.setOnClickListener { showSearchDialog() }
        // Must run before the first load, because selectLibrary and the showRowsView/showGridView
        // pair toggle the bar this creates.
        installHomeSearchBar()
        viewBinding.embyOverflow.setOnClickListener { showServerMenu() }

        // Compact windows can't host the full-height library sidebar next to
        // the grid, so hide it and offer a library dropdown instead.
        if (isCompactWidth()) {
            viewBinding.serverName.visibility = View.GONE
            viewBinding.sidebarScroll.visibility = View.GONE
            viewBinding.sidebarDivider.visibility = View.GONE
            viewBinding.libraryDropdown.visibility = View.VISIBLE
            viewBinding.libraryDropdown.setOnClickListener { showLibraryPickerDialog() }
            // Stack the header vertically so the mode bar gets the full width.
            viewBinding.headerBar.orientation = LinearLayout.VERTICAL
            viewBinding.headerBar.gravity = Gravity.START
            (viewBinding.libraryModeBar.layoutParams as LinearLayout.LayoutParams).apply {
                width = LinearLayout.LayoutParams.MATCH_PARENT
                marginStart = 0
                topMargin = (10 * resources.displayMetrics.density).toInt()
            }
        }

        // Null on a first launch, which gives no key and false. "GENRES" matches the enum name
        // written by onSaveInstanceState.
        pendingRestoreKey = savedInstanceState?.getString(STATE_SELECTED_KEY)
        pendingRestoreGenres = savedInstanceState?.getString(STATE_LIBRARY_MODE) == "GENRES"
        // Selection restore and initial focus both wait for this fetch to finish.
        loadLibraries()
    }

    private fun showServerMenu() {
        // Builds the server switcher: one checkable entry per saved server, with the current one
        // checked, followed by three action entries whose order values of 100 to 102 place them
        // after the servers.
        val popup = PopupMenu(this, viewBinding.embyOverflow)
        val servers = MediaServerProfileStore.all(this)
        servers.forEachIndexed { index, server ->
            popup.menu.add(GROUP_SERVERS, ID_SERVER_BASE + index, index, server.name).apply {
                isCheckable = true
                isChecked = server.id == serverId
            }
        }
        // Exclusive checkable mode makes the server entries behave as a single-choice group.
        popup.menu.setGroupCheckable(GROUP_SERVERS, true, true)
        popup.menu.add(GROUP_ACTIONS, ID_ADD_SERVER, 100, "Add Server")
        popup.menu.add(GROUP_ACTIONS, ID_AUTO_CONNECT, 101, "Auto-connect on startup").apply {
            isCheckable = true
            isChecked = MediaServerProfileStore.defaultServerId(this@EmbyHomeActivity) == serverId
        }
        popup.menu.add(GROUP_ACTIONS, ID_ALL_SERVERS, 102, "All servers")
        // Any id that is not one of the actions is mapped back to an index in the same servers
        // list that built the menu, so item 101 becomes servers[1]. Picking the server already
        // shown does nothing, because takeIf filters it out.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                ID_ADD_SERVER -> startActivity(Intent(this, AddMediaServerActivity::class.java))
                ID_AUTO_CONNECT -> {
                    // Toggles the startup default: if this server is already the default it is
                    // cleared to null, otherwise this server becomes the default.
                    val isDefault = MediaServerProfileStore.defaultServerId(this) == serverId
                    MediaServerProfileStore.setDefaultServer(this, if (isDefault) null else serverId)
                    Toast.makeText(
                        this,
                        if (isDefault) "Auto-connect turned off" else "This server will open automatically on startup",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                ID_ALL_SERVERS -> {
                    // Opens the saved-server list and finishes this screen so Back does not return
                    // to it.
                    startActivity(Intent(this, MyMediaActivity::class.java).putExtra("show_list", true))
                    finish()
                }
                else -> servers.getOrNull(item.itemId - ID_SERVER_BASE)
                    ?.takeIf { it.id != serverId }
                    ?.let { openServerHome(it) }
            }
            // Returning true marks every click as handled.
            true
        }
        popup.show()
    }

    private fun openServerHome(server: MediaServerProfile) {
        // A profile of type "plex" goes to the Plex screen; any other type reopens this activity
        // with the chosen profile. finish() then removes the current instance.
        startActivity(
            if (server.type == "plex") PlexHomeActivity.intent(this, server)
            else Companion.intent(this, server),
        )
        finish()
    }

    private fun loadLibraries() {
        viewBinding.loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            // On success the order matters: the sidebar must exist before restoreSelection
            // highlights a row, and focus is requested only after that. On failure only a message
            // is shown and the sidebar stays empty.
            JellyfinEmbyRepository.fetchLibraries(serverUrl, userId, accessToken)
                .onSuccess { list ->
                    // Live TV isn't browsable as a library here; skip it.
                    libraries = list.filter { !it.collectionType.equals("livetv", ignoreCase = true) }
                    viewBinding.loading.visibility = View.GONE
                    buildSidebar()
                    restoreSelection()
                    focusInitialSidebarRow()
                }
                .onFailure { error ->
                    viewBinding.loading.visibility = View.GONE
                    showEmpty(error.message ?: "Couldn't load libraries from this server.")
                }
        }
    }

    /**
     * In TV mode, parks D-pad focus on the second sidebar row (the first
     * library) so one D-pad-center press opens a real library; falls back to
     * the first row. The user can still D-pad up to Home.
     */
    private fun focusInitialSidebarRow() {
        if (DeviceProfile.effectiveMode(this) != "tv") return
        // Posted so focus is requested after the newly added rows have been attached and laid out.
        viewBinding.sidebar.post {
            (sidebarRows.getOrNull(1) ?: sidebarRows.firstOrNull())?.requestFocus()
        }
    }

    private fun restoreSelection() {
        val key = pendingRestoreKey
        // The saved key is used only if that library is still on the server; otherwise the screen
        // opens Home.
        if (key != null && libraries.any { it.id == key }) {
            selectLibrary(key)
            // Must come after selectLibrary, which always resets the mode to LIBRARY. The mode
            // change starts a second load with a different description, which cancels the first
            // one.
            if (pendingRestoreGenres) setLibraryMode(EmbyLibraryMode.GENRES)
        } else {
            selectLibrary(null)
        }
        // Cleared so that a later library reload cannot apply the old selection again.
        pendingRestoreKey = null
        pendingRestoreGenres = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SELECTED_KEY, selectedKey)
        // The mode is saved by enum name, for example "GENRES", which is what onCreate compares
        // against.
        outState.putString(STATE_LIBRARY_MODE, libraryMode.name)
    }

    private fun buildSidebar() {
        // Clearing the view and the row list together keeps sidebarRows index-aligned with the
        // rows actually shown.
        viewBinding.sidebar.removeAllViews()
        sidebarRows.clear()
        // The Home row carries a null key, the same value selectedKey uses for Home.
        val homeRow = makeSidebarRow("Home", null, "🏠")
        viewBinding.sidebar.addView(homeRow)
        sidebarRows.add(homeRow)
        for (library in libraries) {
            val row = makeSidebarRow(library.name, library.id, iconForEmby(library.name, library.collectionType))
            viewBinding.sidebar.addView(row)
            sidebarRows.add(row)
        }
    }

    /** Vertical icon-over-label nav row for the left sidebar. */
    private fun makeSidebarRow(title: String, libraryId: String?, icon: String): TextView {
        val dp = resources.displayMetrics.density
        val spannable = SpannableString("$icon\n$title")
        // Only the icon characters, indexes 0 to icon.length, are enlarged 1.7 times; the label
        // after the newline keeps the 11sp size.
        spannable.setSpan(RelativeSizeSpan(1.7f), 0, icon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return TextView(this).apply {
            text = spannable
            textSize = 11f
            gravity = Gravity.CENTER
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(2 * dp, 1f)
            setTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextPrimary))
            setBackgroundResource(R.drawable.menu_row_selector)
            // 4dp of side padding and 10dp top and bottom; the same 4dp is reused as the gap below
            // each row.
            val pad = (4 * dp).toInt()
            val v = (10 * dp).toInt()
            setPadding(pad, v, pad, v)
            isFocusable = true
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = pad }
            // The click handler captures this row's key; the Home row passes null and so opens
            // Home.
            setOnClickListener { selectLibrary(libraryId) }
        }
    }

    /** Picks an emoji icon for a library from its name / collectionType. */
    private fun iconForEmby(name: String?, collectionType: String?): String {
        val n = name?.lowercase().orEmpty()
        // The name check wins over the collection type, so a "movies" library named "Home Theater"
        // gets the theater icon.
        if ("theater" in n || "theatre" in n) return "🎭"
        // A null or unlisted collection type falls back to the folder icon.
        return when (collectionType?.lowercase()) {
            "movies" -> "🎬"
            "tvshows" -> "📺"
            "music" -> "🎵"
            "homevideos" -> "🎥"
            "musicvideos" -> "🎞️"
            "boxsets" -> "🗂️"
            "playlists" -> "▶️"
            "photos" -> "🖼️"
            "books" -> "📚"
            "livetv" -> "📡"
            else -> "📁"
        }
    }

    /**
     * True when the window is too narrow for the sidebar + grid layout:
     * outside TV mode, any landscape window or one under 600dp wide.
     */
    private fun isCompactWidth(): Boolean =
        DeviceProfile.effectiveMode(this) != "tv" &&
            (resources.configuration.orientation ==
             android.content.res.Configuration.ORIENTATION_LANDSCAPE ||
             resources.configuration.screenWidthDp < 600)

    /**
     * Themed list dialog in the DinoTV.Dialog style, with rows tinted in the
     * theme's primary text colour.
     */
    private fun showThemedListDialog(
        title: CharSequence?,
        labels: Array<String>,
        onPick: (Int) -> Unit,
    ) {
        // The colour is read once per dialog and applied to every row.
        val color = themeColor(this, R.attr.tTextPrimary)
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            // Each row view is recoloured as it is bound, because simple_list_item_1 takes its
            // text colour from the platform layout rather than from the app theme.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).also {
                    (it as TextView).setTextColor(color)
                }
        }
        // The title is optional. onPick receives the index of the tapped row, and Cancel just
        // closes the dialog.
        AlertDialog.Builder(this, R.style.Theme_DinoTV_Dialog)
            .apply { title?.let { setTitle(it) } }
            .setAdapter(adapter) { _, which -> onPick(which) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Compact-width equivalent of the sidebar: pick a library from a list. */
    private fun showLibraryPickerDialog() {
        // Index 0 is Home and index n stands for libraries[n - 1], matching the sidebar; picking
        // the third entry opens libraries[1].
        val names = (listOf("Home") + libraries.map { it.name }).toTypedArray()
        showThemedListDialog("Choose a library", names) { which ->
            selectLibrary(if (which == 0) null else libraries.getOrNull(which - 1)?.id)
        }
    }

    /** Keeps the compact-width Library dropdown label in sync with the selection. */
    private fun updateLibraryDropdownLabel(key: String?) {
        // The dropdown is only shown on compact layouts, so wide layouts skip the update.
        if (!isCompactWidth()) return
        // A key that is not among the fetched libraries shows the generic "Library" label.
        val name = if (key == null) "Home"
        else libraries.firstOrNull { it.id == key }?.name ?: "Library"
        viewBinding.libraryDropdown.text = "$name  ▾"
    }

    private fun selectLibrary(key: String?) {
        // Every selection resets the genre and the mode, so tapping a library always opens its
        // plain grid.
        selectedKey = key
        selectedGenreName = null
        libraryMode = EmbyLibraryMode.LIBRARY
        updateLibraryDropdownLabel(key)
        // Highlight the selected row and reset the others (index 0 = Home / null).
        sidebarRows.forEachIndexed { i, row ->
            val rowKey = if (i == 0) null else libraries.getOrNull(i - 1)?.id
            // Row i's key comes from the same index mapping buildSidebar used, so exactly the
            // selected row is accented.
            if (rowKey == key) {
                row.setBackgroundColor(themeColor(this, R.attr.tAccent))
                row.setTextColor(themeColor(this, R.attr.tAccentText))
            } else {
                row.setBackgroundResource(R.drawable.menu_row_selector)
                row.setTextColor(themeColor(this, R.attr.tTextPrimary))
            }
        }
        // Show the mode bar for any library view; Home doesn't get it.
        viewBinding.libraryModeBar.visibility = if (key != null) View.VISIBLE else View.GONE
        viewBinding.modeLibrary.visibility = View.VISIBLE
        viewBinding.modeGenres.visibility = View.VISIBLE
        // The global search bar belongs to Home only; inside a library the Search button takes its
        // place.
        homeSearchBar?.visibility = if (key != null) View.GONE else View.VISIBLE
        updateModeButtons()
        // Home builds its shelves, and a library starts its grid load.
        if (key == null) showHome() else loadLibraryContent(key)
    }

    private fun setLibraryMode(mode: EmbyLibraryMode) {
        // Clearing the genre means that switching to Genres always shows the genre list first.
        libraryMode = mode
        selectedGenreName = null
        updateModeButtons()
        // On Home, with no key, only the button states change and nothing is loaded.
        selectedKey?.let(::loadLibraryContent)
    }

    private fun updateModeButtons() {
        viewBinding.modeLibrary.isSelected = libraryMode == EmbyLibraryMode.LIBRARY
        viewBinding.modeGenres.isSelected = libraryMode == EmbyLibraryMode.GENRES
    }

    /**
     * Home page: a "Continue Watching" row, then one "Recently Added" shelf
     * per library (box sets skipped). The library shelves load in parallel.
     */
    private fun showHome() {
        // Clears earlier shelves before the new ones are added, so a refresh does not duplicate
        // rows.
        showRowsView()
        viewBinding.sectionsContainer.removeAllViews()
        viewBinding.emptyState.visibility = View.GONE
        viewBinding.loading.visibility = View.VISIBLE
        // "home" never equals a library description, so a following loadLibraryContent call can
        // never be skipped because of it.
        currentLoadDesc = "home"
        contentJob?.cancel()
        contentJob = lifecycleScope.launch {
            // A failed fetch becomes an empty list, so the Continue Watching row is just left out
            // without an error.
            val continueItems = JellyfinEmbyRepository.fetchContinueWatching(serverUrl, userId, accessToken)
                .getOrNull() ?: emptyList()
            if (continueItems.isNotEmpty()) {
                addRow(
                    title = "Continue Watching",
                    items = continueItems,
                    onLongClick = ::showContinueWatchingActions,
                )
            }
            // The spinner is hidden before the library shelves load; they then appear one by one.
            viewBinding.loading.visibility = View.GONE
            // Each async runs in the launched job's scope, so the fetches run at the same time and
            // are cancelled along with contentJob. Box sets are skipped by an exact match on
            // "boxsets".
            val latestByLibrary = libraries
                .filter { it.collectionType != "boxsets" }
                .map { library ->
                    library to async {
                        JellyfinEmbyRepository.fetchLatestItems(serverUrl, userId, library.id, accessToken)
                            .getOrNull() ?: emptyList()
                    }
                }
            // Results are awaited in library order, so shelves appear in sidebar order even when a
            // later fetch finishes first.
            for ((library, items) in latestByLibrary) {
                val recentItems = items.await()
                if (recentItems.isNotEmpty()) {
                    addRow("Recently Added in ${library.name}", recentItems)
                }
            }
            // Empty only when both Continue Watching and every library shelf returned nothing.
            if (viewBinding.sectionsContainer.childCount == 0) {
                showEmpty("Nothing to show yet — browse a library from the left to get started.")
            }
        }
    }

    private fun loadLibraryContent(key: String) {
        // The description combines the key, mode and genre, for example "42|GENRES|Action"; any
        // change to one of them starts a new load.
        val desc = "$key|$libraryMode|$selectedGenreName"
        // Re-entering the same library while its load is still running keeps
        // that load, the items it already appended and its spinner state.
        if (desc == currentLoadDesc && contentJob?.isActive == true) return
        viewBinding.loading.visibility = View.VISIBLE
        viewBinding.emptyState.visibility = View.GONE
        currentLoadDesc = desc
        // The old items are dropped at once so another library's posters do not stay visible while
        // the new page loads.
        gridFullItems = emptyList()
        gridAdapter?.updateItems(emptyList())
        // A library load replaces any search, so both the search job and the search state are
        // reset here.
        searchJob?.cancel()
        searchMode = false
        currentQuery = ""
        contentJob?.cancel()
        contentJob = lifecycleScope.launch {
            when (libraryMode) {
                EmbyLibraryMode.LIBRARY -> loadGridPaged(key, genre = null)

                EmbyLibraryMode.GENRES -> {
                    val genre = selectedGenreName
                    if (genre != null) {
                        // A selected genre uses the same paged grid as the full library, filtered
                        // to that genre.
                        loadGridPaged(key, genre = genre)
                    } else {
                        showRowsView()
                        viewBinding.sectionsContainer.removeAllViews()
                        // The genre list is built in the rows container, which showRowsView has
                        // just made visible and cleared.
                        JellyfinEmbyRepository.fetchGenres(serverUrl, userId, key, accessToken)
                            .onFailure { error ->
                                // Cancellation propagates instead of showing an error.
                                if (error is CancellationException) throw error
                                viewBinding.loading.visibility = View.GONE
                                showEmpty(error.message ?: "Couldn't load genres for this library.")
                            }
                            .onSuccess { genres ->
                                viewBinding.loading.visibility = View.GONE
                                if (genres.isEmpty()) showEmpty("No genres found for this library.")
                                else addGenreList(key, genres)
                            }
                    }
                }
            }
        }
    }

    /**
     * Maps a raw fetch failure to a readable grid message, with advice for
     * 403 (library access restricted) and 401 (session expired) responses.
     */
    private fun libraryErrorMessage(raw: String?): String {
        // Matching is a substring test on the message text, so a message such as "HTTP 403
        // Forbidden" gets the access advice. "403" is tested before "401".
        val detail = raw.orEmpty()
        return when {
            "403" in detail ->
                "This library is restricted for your account. On the server, open " +
                    "Dashboard → Users → your user → Library Access and enable this " +
                    "library — and check parental-control / max-rating limits, which " +
                    "commonly block adult libraries."
            "401" in detail ->
                "Your session is no longer signed in. Remove this server and add it again to re-authenticate."
            else -> detail.ifBlank { "Couldn't load this library." }
        }
    }

    /**
     * Loads the grid page by page: the first page renders immediately,
     * later pages are appended in the background. Paging stops at 5,000
     * items, on an empty page, or on a failed page.
     */
    private suspend fun loadGridPaged(key: String, genre: String?) {
        android.util.Log.w("DinoGrid", "loadGridPaged start key=$key genre=$genre")
        // Reset so that, while pages are still arriving, an empty filter result shows "Loading…"
        // instead of "No titles match."
        gridPagingComplete = false
        // A first page of 50 keeps the first render fast; later pages ask for 200 items each.
        val page1 = JellyfinEmbyRepository.fetchItemsPage(
            serverUrl, userId, key, accessToken,
            startIndex = 0, limit = 50,
            genre = genre,
        )
        // The imported java.util.concurrent.CancellationException is the same type as the
        // coroutine cancellation exception on the JVM, so a cancelled load is rethrown here
        // instead of being shown as an error. The return inside the inline lambda exits the whole
        // function.
        page1.onFailure { error ->
            if (error is CancellationException) throw error
            android.util.Log.w("DinoGrid", "page1 FAILED: ${error.message}")
            viewBinding.loading.visibility = View.GONE
            showRowsView()
            showEmpty(libraryErrorMessage(error.message))
            return
        }
        // Cannot throw at this point, because a failed first page has already returned.
        val paged = page1.getOrThrow()
        viewBinding.loading.visibility = View.GONE
        android.util.Log.w("DinoGrid", "page1 ok count=${paged.items.size} total=${paged.totalRecordCount}")
        if (paged.items.isEmpty()) {
            showRowsView()
            showEmpty(if (genre == null) "This library is empty." else "Nothing found in this genre.")
            return
        }
        // addGrid sets up a new adapter and the A-Z sidebar and resets the filter before any later
        // page is appended.
        addGrid(paged.items)
        var loaded = paged.items.size
        // The loop runs while fewer than 5,000 items are loaded. With 50 and then 200 per page the
        // count goes 50, 250, … 4,850, 5,050, so up to 5,050 items can load when the server
        // reports more.
        val total = minOf(paged.totalRecordCount, 5_000) // safety cap
        while (loaded < total) {
            val pageResult = JellyfinEmbyRepository.fetchItemsPage(
                serverUrl, userId, key, accessToken,
                startIndex = loaded, limit = 200,
                genre = genre,
            )
            val error = pageResult.exceptionOrNull()
            if (error != null) {
                if (error is CancellationException) throw error
                // Mid-stream failure: what's loaded stays usable.
                android.util.Log.w("DinoGrid", "page@$loaded FAILED: ${error.message}")
                break
            }
            val batch = pageResult.getOrThrow()
            // An empty page ends paging even if the reported total was not reached.
            if (batch.items.isEmpty()) break
            appendGridItems(batch.items)
            loaded += batch.items.size
            android.util.Log.w("DinoGrid", "appended -> loaded=$loaded / $total")
        }
        android.util.Log.w("DinoGrid", "loadGridPaged done loaded=$loaded / $total")
        // Set only after the loop ends, including when it ends on a failure or an empty page.
        gridPagingComplete = true
        // Re-apply any active filter now that the full set is in.
        if (currentQuery.isNotBlank() || selectedLetter != null) {
            // A filter applied during paging only saw part of the items; running it again now
            // shows matches from the later pages too.
            applyGridFilter(currentQuery, selectedLetter)
        }
    }

    /**
     * Appends a newly fetched page to the grid. Unfiltered views grow the
     * adapter in place; filtered views re-apply the active filter so
     * already-loaded items that match show up immediately.
     */
    private fun appendGridItems(newItems: List<MediaItemDto>) {
        // Pages arriving during a search are dropped, so search results are not mixed with library
        // items.
        if (newItems.isEmpty() || searchMode) return
        // Builds a new list rather than changing the old one, which other code may still be
        // reading.
        gridFullItems = gridFullItems + newItems
        if (currentQuery.isBlank() && selectedLetter == null) {
            // An unfiltered grid only needs the new items added to its end.
            gridAdapter?.appendItems(newItems)
        } else {
            applyGridFilter(currentQuery, selectedLetter)
        }
    }

    /**
     * Inline "search all libraries" bar above the content, shown on the Home
     * page. Typing searches after a short pause; the IME Search action
     * searches at once. The per-library search lives on the Search button.
     */
    private fun installHomeSearchBar() {
        // Guard so the bar is inserted only once.
        if (homeSearchBar != null) return
        val dp = resources.displayMetrics.density
        val bar = EditText(this).apply {
            hint = "🔍   Search all libraries"
            setHintTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextSecondary))
            textSize = 16f
            setTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextPrimary))
            gravity = Gravity.CENTER_VERTICAL
            val py = (12 * dp).toInt()
            setPadding((16 * dp).toInt(), py, (16 * dp).toInt(), py)
            isSingleLine = true
            maxLines = 1
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setBackgroundResource(R.drawable.input_field_background)
            // Starts hidden; selectLibrary and showRowsView/showGridView show it on Home.
            visibility = View.GONE
        }
        // The Runnable reads the field when it fires, so it searches for whatever the field holds
        // 400ms after the last edit; a blank field restores the default view.
        val runSearch = Runnable {
            val query = bar.text?.toString()?.trim().orEmpty()
            if (query.isBlank()) clearSearch() else runSearch(query)
        }
        bar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Debounce typing before searching.
                bar.removeCallbacks(runSearch)
                bar.postDelayed(runSearch, 400)
            }
        })
        // The IME Search action cancels the pending delayed run and searches at once; returning
        // true consumes the action.
        bar.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                bar.removeCallbacks(runSearch)
                val query = bar.text?.toString()?.trim().orEmpty()
                if (query.isBlank()) clearSearch() else runSearch(query)
                true
            } else false
        }
        // The bar is placed first in the parent of the rows scroll view, but only if that parent
        // is a LinearLayout; otherwise it is kept but never attached.
        val container = viewBinding.sectionsScroll.parent as? LinearLayout
        if (container != null) {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins((16 * dp).toInt(), (4 * dp).toInt(), (16 * dp).toInt(), (10 * dp).toInt()) }
            container.addView(bar, 0, params)
        }
        homeSearchBar = bar
    }

    private fun showRowsView() {
        viewBinding.sectionsScroll.visibility = View.VISIBLE
        // Rows mode hides the grid and the per-library Search button.
        viewBinding.gridArea.visibility = View.GONE
        viewBinding.searchButton.visibility = View.GONE
        // Checks selectedKey so that a genre list inside a library does not show the global bar.
        homeSearchBar?.visibility = if (selectedKey != null) View.GONE else View.VISIBLE
    }

    private fun showGridView() {
        viewBinding.sectionsScroll.visibility = View.GONE
        viewBinding.gridArea.visibility = View.VISIBLE
        // The per-library search button shows inside a library; the inline
        // global search bar only on the Home page.
        viewBinding.searchButton.visibility = if (selectedKey != null) View.VISIBLE else View.GONE
        homeSearchBar?.visibility = if (selectedKey == null) View.VISIBLE else View.GONE
    }

    /**
     * Poster grid + letter sidebar for a library/genre view. The column count
     * comes from the window width; the layout manager is set again once the
     * grid has been laid out.
     */
    private fun addGrid(items: List<MediaItemDto>) {
        // Each call builds a new adapter, resets any letter filter and query, and sets the button
        // label to match.
        showGridView()
        gridFullItems = items
        selectedLetter = null
        currentQuery = ""
        updateSearchButtonLabel()
        val dp = resources.displayMetrics.density
        // Window width in dp. For example, a compact 800dp window gives (800 − 48) / 120 = 6
        // columns, and a wide 1280dp window gives (1280 − 220) / 140 = 7 columns.
        val windowWidthDp = resources.displayMetrics.widthPixels / dp
        // Compact: 2-6 columns of ~120dp. Wide: ~140dp columns after 220dp
        // reserved for the sidebars, at least 3.
        val columns = if (isCompactWidth()) {
            ((windowWidthDp - 16 * 3) / (110 + 10)).toInt().coerceIn(2, 6)
        } else {
            ((windowWidthDp - 220) / 140).toInt().coerceAtLeast(3)
        }
        // azEntryPoint is a lambda, so the adapter reads the "#" view id assigned later by
        // buildAzSidebar.
        val gridAdapter = MediaPosterAdapter(
            items = items,
            serverUrl = serverUrl,
            accessToken = accessToken,
            userId = userId,
            scope = lifecycleScope,
            azEntryPoint = { firstAzLetterId },
            gridMode = true,
            onLongClick = ::showWatchedToggleDialog,
            onClick = ::onItemClick,
        )
        this.gridAdapter = gridAdapter
        viewBinding.libraryGrid.layoutManager = GridLayoutManager(this, columns)
        // Earlier spacing decorations are removed first; otherwise every grid rebuild would add
        // spacing on top of the old spacing.
        while (viewBinding.libraryGrid.itemDecorationCount > 0) {
            viewBinding.libraryGrid.removeItemDecorationAt(0)
        }
        viewBinding.libraryGrid.addItemDecoration(GridSpacingItemDecoration(columns, (10 * dp).toInt()))
        viewBinding.libraryGrid.adapter = gridAdapter
        buildAzSidebar()
        // Once the grid has been measured, a new layout manager with the same column count is set.
        // This is skipped if the grid has no width yet or the activity is closing.
        viewBinding.libraryGrid.post {
            if (viewBinding.libraryGrid.width > 0 && !isFinishing) {
                viewBinding.libraryGrid.layoutManager = GridLayoutManager(this, columns)
            }
        }
    }

    /** Vertical A-Z sidebar next to the grid: tap a letter to filter by it;
        tap it again to clear. */
    private fun buildAzSidebar() {
        // Rebuilt with each grid, so the letter map and firstAzLetterId always match the views
        // actually shown.
        viewBinding.azSidebar.removeAllViews()
        azLetterViews.clear()
        val dp = resources.displayMetrics.density
        // 27 entries: "#" followed by A to Z.
        val letters = listOf("#") + ('A'..'Z').map { it.toString() }
        letters.forEachIndexed { index, letter ->
            val letterView = TextView(this).apply {
                // A generated id is needed because the D-pad focus links below refer to views by
                // id.
                id = View.generateViewId()
                text = letter
                textSize = 12f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                minHeight = (20 * dp).toInt()
                val pad = (2 * dp).toInt()
                setPadding(0, pad, 0, pad)
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
                background = ContextCompat.getDrawable(this@EmbyHomeActivity, R.drawable.az_letter_selector)
                setOnClickListener { toggleLetterFilter(letter) }
                // Recolour the letter whenever its focus changes.
                setOnFocusChangeListener { _, _ -> updateLetterAppearance(this, letter) }
                // The first view, "#", is the one the grid adapter sends focus to.
                if (index == 0) firstAzLetterId = id
                azLetterViews[letter] = this
                updateLetterAppearance(this, letter)
            }
            viewBinding.azSidebar.addView(letterView)
        }
        // Wire the vertical D-pad focus chain so DOWN/UP stays within the
        // A-Z column, in letter order.
        val orderedViews = letters.mapNotNull { azLetterViews[it] }
        // Focus stops at both ends: UP on "#" and DOWN on "Z" both point back to the same view.
        orderedViews.forEachIndexed { i, v ->
            v.nextFocusUpId = orderedViews[maxOf(i - 1, 0)].id
            v.nextFocusDownId = orderedViews[minOf(i + 1, orderedViews.lastIndex)].id
            // RIGHT keeps focus on the letter.
            v.nextFocusRightId = v.id
        }
    }

    private fun updateLetterAppearance(view: TextView, letter: String) {
        // Focus takes priority over selection, so a focused letter looks the same whether or not
        // it is the active filter.
        val selected = letter == selectedLetter
        when {
            view.isFocused -> {
                view.setTextColor(themeColor(this, R.attr.tAccentText))
                view.setTypeface(view.typeface, Typeface.BOLD)
            }
            selected -> {
                view.setTextColor(themeColor(this, R.attr.tAccent))
                view.setTypeface(view.typeface, Typeface.BOLD)
            }
            else -> {
                view.setTextColor(themeColor(this, R.attr.tTextSecondary))
                view.setTypeface(view.typeface, Typeface.NORMAL)
            }
        }
    }

    private fun refreshAzHighlight() {
        // Run after selectedLetter changes so every letter shows its new state.
        azLetterViews.forEach { (letter, view) -> updateLetterAppearance(view, letter) }
    }

    private fun toggleLetterFilter(letter: String) {
        // A letter tap during a search ends the search instead.
        if (searchMode) {
            // Clearing a search reloads the library, so the tapped letter is not applied.
            clearSearch()
            return
        }
        // Tapping the active letter again passes null and removes the filter.
        val newLetter = if (selectedLetter == letter) null else letter
        // Letter filtering and a typed query are not combined from here; the letter replaces any
        // query.
        currentQuery = ""
        updateSearchButtonLabel()
        applyGridFilter(currentQuery, newLetter)
    }

    /** Native dialog for library or global search, pre-filled with the current query. */
    private fun showSearchDialog() {
        val input = EditText(this).apply {
            setText(currentQuery)
            hint = "Movie or show title"
            setTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextPrimary))
            setHintTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextSecondary))
            // Puts the cursor after the text that was filled in.
            setSelection(text.length)
        }
        val padding = (20 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(input)
        }
        // This uses the platform AlertDialog, not the AppCompat one used by showThemedListDialog.
        // The title depends on whether a library is selected.
        android.app.AlertDialog.Builder(this)
            .setTitle(if (selectedKey == null) "Search all libraries" else "Search this library")
            .setView(container)
            .setPositiveButton("Search") { _, _ ->
                val query = input.text.toString().trim()
                // Submitting a blank query behaves like Clear.
                if (query.isBlank()) clearSearch() else runSearch(query)
            }
            .setNeutralButton("Clear") { _, _ -> clearSearch() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Searches the selected library, or every library from Home. The result
     * replaces the grid; clearing the query returns to the view's default
     * (library contents or Home rows).
     */
    private fun runSearch(term: String) {
        // The key is captured at the start, so the results go to the view the search started from.
        // A null key sends a search across all libraries to the repository.
        val key = selectedKey
        searchMode = true
        currentQuery = term
        selectedLetter = null
        // Keep the button label in sync when a search was started from the
        // Home page's inline bar rather than the button's own dialog.
        updateSearchButtonLabel()
        refreshAzHighlight()
        // The running grid load is cancelled so its later pages cannot arrive on top of the
        // results.
        contentJob?.cancel()
        viewBinding.loading.visibility = View.VISIBLE
        viewBinding.emptyState.visibility = View.GONE
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            JellyfinEmbyRepository.searchLibrary(serverUrl, userId, key, accessToken, term)
                .onSuccess { results ->
                    // Drop results for a query that was superseded or cleared
                    // while this request was in flight.
                    if (!searchMode || currentQuery != term) return@onSuccess
                    viewBinding.loading.visibility = View.GONE
                    // Search results replace the grid as a flat list; reset the
                    // full-set cache so a later letter-jump filters these results.
                    gridFullItems = results
                    // Home shows its rows, not the grid, so results from there get a grid of their own.
                    if (key == null) addGrid(results) else gridAdapter?.updateItems(results)
                    // The message is set on every result but is only visible when the list is
                    // empty.
                    viewBinding.emptyState.visibility = if (results.isNotEmpty()) View.GONE else View.VISIBLE
                    viewBinding.emptyState.text = "No titles match \"$term\"."
                }
                .onFailure { error ->
                    if (!searchMode || currentQuery != term) return@onFailure
                    viewBinding.loading.visibility = View.GONE
                    // A failure leaves the previous grid content in place and only shows a short
                    // notice.
                    Toast.makeText(this@EmbyHomeActivity, error.message ?: "Search failed", Toast.LENGTH_SHORT).show()
                }
        }
    }

    private fun clearSearch() {
        // Cancels any search still in flight so its results cannot reappear after the reset.
        searchJob?.cancel()
        searchMode = false
        currentQuery = ""
        selectedLetter = null
        updateSearchButtonLabel()
        val key = selectedKey
        // The earlier search cancelled contentJob, so this reload is not skipped by
        // loadLibraryContent's same-request check.
        if (key != null) loadLibraryContent(key) else showHome()
    }

    private fun updateSearchButtonLabel() {
        // On narrow layouts the search is a narrow icon; show the active query
        // or a magnifier. On wide layouts the button carries a text label.
        viewBinding.searchButton.text = when {
            // Checked first, so compact layouts show only the magnifier when no query is active.
            currentQuery.isBlank() && isCompactWidth() -> "🔍"
            currentQuery.isBlank() -> "🔍  Search this library"
            else -> "🔍  \"$currentQuery\" ✕"
        }
    }

    private fun applyGridFilter(query: String, letter: String?) {
        // Records the letter before filtering, so the highlight and the filter stay in sync.
        selectedLetter = letter
        refreshAzHighlight()
        var filtered = gridFullItems
        // When both are given, the query and the letter must both match.
        if (query.isNotBlank()) {
            // Episodes match by their series name.
            filtered = filtered.filter { dto ->
                val haystack = if (dto.type == "Episode") dto.seriesName ?: dto.name else dto.name
                // Matching ignores case and succeeds if the query appears anywhere in the title.
                haystack.contains(query, ignoreCase = true)
            }
        }
        if (letter != null) {
            filtered = filtered.filter { dto ->
                val title = if (dto.type == "Episode") dto.seriesName ?: dto.name else dto.name
                // A blank title has no first character and falls only under "#".
                val first = title.trimStart().firstOrNull()?.uppercaseChar() ?: return@filter letter == "#"
                // "#" takes titles that start with something other than a letter, such as "12
                // Angry Men". A letter matches the uppercased first character exactly, so "Élan"
                // is neither in "#" nor under "E".
                if (letter == "#") !first.isLetter() else first == letter[0]
            }
        }
        gridAdapter?.updateItems(filtered)
        viewBinding.emptyState.visibility = if (filtered.isNotEmpty()) View.GONE else View.VISIBLE
        if (filtered.isEmpty()) {
            // While paging is still running and no query is active, later pages may still contain
            // matches, so the message says "Loading…".
            viewBinding.emptyState.text =
                if (!gridPagingComplete && currentQuery.isBlank()) "Loading…"
                else "No titles match."
        }
    }

    private fun addGenreList(libraryKey: String, genres: List<MediaGenreDto>) {
        val dp = resources.displayMetrics.density
        // Each genre adds a row and then a divider to the rows container that loadLibraryContent
        // has just cleared.
        genres.forEach { genre ->
            val row = TextView(this).apply {
                text = genre.name
                textSize = 15f
                setTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextPrimary))
                setBackgroundResource(R.drawable.menu_row_selector)
                val pad = (16 * dp).toInt()
                setPadding(pad, (14 * dp).toInt(), pad, (14 * dp).toInt())
                isFocusable = true
                isClickable = true
                setOnClickListener {
                    // Setting the genre changes the load description, so this starts a new, paged
                    // grid load.
                    selectedGenreName = genre.name
                    loadLibraryContent(libraryKey)
                }
            }
            viewBinding.sectionsContainer.addView(row)
            val divider = View(this).apply {
                // A divider of dp.toInt() pixels is one dp tall, for example 2px at density 2.0.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp.toInt())
                setBackgroundColor(themeColor(this@EmbyHomeActivity, R.attr.tPanelAlt))
            }
            viewBinding.sectionsContainer.addView(divider)
        }
    }

    /** Appends a titled horizontal shelf of poster cards to the sections container. */
    private fun addRow(
        title: String,
        items: List<MediaItemDto>,
        onLongClick: (MediaItemDto) -> Unit = ::showWatchedToggleDialog,
    ) {
        // Rows default to the watched toggle on long press; Continue Watching passes its own
        // handler instead.
        val dp = resources.displayMetrics.density
        val heading = TextView(this).apply {
            text = title
            setTextColor(themeColor(this@EmbyHomeActivity, R.attr.tTextPrimary))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding((16 * dp).toInt(), (12 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
        }
        val row = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@EmbyHomeActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = MediaPosterAdapter(
                items = items,
                serverUrl = serverUrl,
                accessToken = accessToken,
                onLongClick = onLongClick,
                onClick = this@EmbyHomeActivity::onItemClick,
            )
            setPadding((16 * dp).toInt(), 0, (16 * dp).toInt(), (16 * dp).toInt())
            // Turning off clipToPadding lets posters scroll through the 16dp side padding instead
            // of being cut off at it.
            clipToPadding = false
        }
        viewBinding.sectionsContainer.addView(heading)
        viewBinding.sectionsContainer.addView(row)
    }

    /**
     * Routes a tapped poster by its item type: artists, albums and movies
     * open their dedicated detail screens; series, seasons and box sets open
     * [EmbyItemDetailActivity]; tracks, videos, music videos and episodes
     * play. Other folders open the item detail screen.
     */
    private fun onItemClick(item: MediaItemDto) {
        // Routing uses the server's exact type strings, so any other spelling falls to the else
        // branch.
        when (item.type) {
            "MusicArtist" -> startActivity(EmbyArtistDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "Movie" -> startActivity(EmbyMovieDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "MusicAlbum" -> startActivity(EmbyAlbumDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "Series", "Season", "BoxSet" -> startActivity(EmbyItemDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
            "Audio", "MusicVideo", "Video", "Episode" -> playItem(item)
            else -> {
                // Unknown type: folders open the item detail screen, other
                // items only get a notice.
                if (item.isFolder) {
                    // Folders of any other type open the generic detail screen.
                    startActivity(EmbyItemDetailActivity.intent(this, serverUrl, accessToken, userId, item.id))
                } else {
                    android.util.Log.w("EmbyHome", "Unhandled leaf item type=${item.type} name=${item.name}")
                    Toast.makeText(this, "Can't open this item yet.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Long-press menu for a grid/rail poster: lets the user quickly mark a
     * title as watched or unwatched without opening the detail screen first.
     */
    private fun showWatchedToggleDialog(item: MediaItemDto) {
        // Only one option is offered, so the pick handler ignores the tapped index.
        val alreadyWatched = item.userData?.played == true
        showThemedListDialog(item.name, arrayOf(if (alreadyWatched) "Mark Unwatched" else "Mark Watched")) {
            lifecycleScope.launch {
                val result = if (alreadyWatched) {
                    JellyfinEmbyRepository.markUnwatched(serverUrl, userId, item.id, accessToken)
                } else {
                    JellyfinEmbyRepository.markWatched(serverUrl, userId, item.id, accessToken)
                }
                result.onSuccess {
                    // Reloads the current view so the poster shows its new state. If the same
                    // library load is still running, loadLibraryContent keeps that load and skips
                    // the reload.
                    if (selectedKey == null) showHome() else selectedKey?.let(::loadLibraryContent)
                }.onFailure { error ->
                    Toast.makeText(this@EmbyHomeActivity, error.message ?: "Couldn't update watched state.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun playItem(item: MediaItemDto, forceRestart: Boolean = false) {
        // The stream URL and player label are derived from the item; episodes get a combined
        // series, season and episode label.
        val streamUrl = JellyfinEmbyRepository.streamUrl(serverUrl, item.id, accessToken)
        val playerName = if (item.type == "Episode") {
            formatEpisodeLabel(item.seriesName, item.parentIndexNumber, item.indexNumber, item.name)
        } else {
            item.name
        }
        // Server positions are in ticks of 100ns, so dividing by 10,000 gives milliseconds:
        // 36,000,000,000 ticks is 3,600,000 ms, which is one hour. A forced restart starts at 0.
        val resumeMs = if (forceRestart) {
            0L
        } else {
            (item.userData?.playbackPositionTicks ?: 0L) / 10_000L
        }
        // Clear the live-TV channel queue before playing a movie or episode.
        PlayerChannelQueue.clear()
        // The "emby_" prefix on vod_key keeps these keys apart from other kinds of on-demand
        // items; the server credentials and ids go along with the stream URL.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", streamUrl)
                .putExtra("name", playerName)
                .putExtra("vod_key", "emby_${item.id}")
                .putExtra("resume_position", resumeMs)
                .putExtra("emby_server_url", serverUrl)
                .putExtra("emby_token", accessToken)
                .putExtra("emby_item_id", item.id)
                .putExtra("emby_user_id", userId),
        )
    }

    /** Long-press menu for Continue Watching posters. */
    private fun showContinueWatchingActions(item: MediaItemDto) {
        // Episodes are titled by their series name, falling back to the episode name when there is
        // none.
        val title = (if (item.type == "Episode") item.seriesName else null) ?: item.name
        showThemedListDialog(title, arrayOf("Restart from Beginning", "Remove from Continue Watching")) { which ->
            when (which) {
                // Index 0 is the first label, Restart, which starts playback at 0; index 1 removes
                // the resume point.
                0 -> playItem(item, forceRestart = true)
                1 -> removeFromContinueWatching(item)
            }
        }
    }

    private fun removeFromContinueWatching(item: MediaItemDto) {
        // Runs in lifecycleScope but not in contentJob, so selecting another library does not
        // cancel it.
        lifecycleScope.launch {
            JellyfinEmbyRepository.clearResumePosition(serverUrl, userId, item.id, accessToken)
                .onFailure { error ->
                    Toast.makeText(this@EmbyHomeActivity, error.message ?: "Couldn't remove this title.", Toast.LENGTH_SHORT).show()
                    // Leaves the coroutine, so a failed removal shows the notice and skips the
                    // refresh.
                    return@launch
                }
            // On Home, refresh so the Continue shelf drops the item.
            if (selectedKey == null) {
                showHome()
            }
        }
    }

    /**
     * Shows only the message: callers hide the spinner and pick rows or grid view themselves.
     */
    private fun showEmpty(message: String) {
        viewBinding.emptyState.text = message
        viewBinding.emptyState.visibility = View.VISIBLE
    }
}
