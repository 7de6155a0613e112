/*
 * Browses one Plex server. On start it settles on a reachable server address, then fetches the
 * libraries and builds a sidebar, or a dropdown on compact screens, where row 0 is Home and row i
 * is libraries[i-1]. It then shows either the Home rows (Continue Watching and Recently Added per
 * library) or the selected library in one of three modes: all titles with collection folders, a
 * genre drilldown, or collections. The grid keeps its full list in gridFullItems, and
 * applyGridFilter derives what the adapter shows from currentQuery and selectedLetter. contentJob
 * and searchJob hold the running loads, and each new load cancels the one it replaces. The
 * libraries must load before a saved selection is restored, and onResume refreshes only after that
 * first load has finished.
 */
package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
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
import com.alroro.dinotv.databinding.ActivityPlexHomeBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Browses one Plex server: a Home rows view plus per-library grids. */
class PlexHomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlexHomeBinding

    /**
     * Replaced by the address that resolveReachableBaseUrl picks before the libraries are fetched;
     * every later repository call and poster adapter reads the replaced value.
     */
    private lateinit var serverUrl: String
    private lateinit var accessToken: String
    /**
     * Compared with stored profile ids to tick the current server in the overflow menu and to read
     * or set the auto-connect default. It is "" when the extra is missing.
     */
    private var serverId: String = ""
    /**
     * Other addresses for the same server, offered to resolveReachableBaseUrl together with
     * serverUrl.
     */
    private var connections: List<String> = emptyList()
    /**
     * The order of this list sets the sidebar and dropdown indices (index 0 is Home, index i is
     * libraries[i-1]) and the order of the Recently Added rows.
     */
    private var libraries: List<PlexDirectoryDto> = emptyList()

    /** null = the Home (rows) view; otherwise a Plex section key shown as a poster grid. */
    private var selectedKey: String? = null
    /**
     * Only matters while selectedKey is non-null. selectLibrary resets it to LIBRARY, and
     * restoreSelection or the tab buttons change it afterwards.
     */
    private var libraryMode: LibraryMode = LibraryMode.LIBRARY
    /**
     * null shows the genre list and non-null shows that genre's titles. Both selectLibrary and
     * setLibraryMode clear it.
     */
    private var selectedGenreKey: String? = null   // tapped genre, for the Genres drilldown

    /**
     * Set only after the libraries have loaded. onResume also runs right after onCreate, and this
     * flag stops it from starting a second load before the first view exists.
     */
    private var hasLoadedOnce = false
    // Saved across a rotation/recreate and applied once the libraries have loaded.
    private var pendingRestoreKey: String? = null
    /**
     * null when nothing was saved or when the saved name matches no LibraryMode.
     */
    private var pendingRestoreMode: LibraryMode? = null
    /**
     * Only non-null when a search was driving the grid at save time (see onSaveInstanceState).
     */
    private var pendingRestoreQuery: String? = null
    private var searchMode = false     // true while a server search drives the grid
    private var currentQuery = ""      // active search term; "" = none ("Clear" state)
    private var contentJob: Job? = null // the in-flight content load (cancelled on switches)
    private var searchJob: Job? = null  // the in-flight search, so a new one supersedes it

    /**
     * Kept in the same order as the sidebar views. selectLibrary maps index 0 to the Home key
     * (null) and index i to libraries[i-1].key to decide which row to highlight.
     */
    private val sidebarRows = mutableListOf<TextView>()
    /**
     * The unfiltered titles behind the grid. addGrid replaces the list, later pages and watched
     * toggles update it, and applyGridFilter derives the visible subset from it.
     */
    private var gridFullItems: List<PlexMetadataDto> = emptyList()
    /**
     * null means no letter filter. "#" matches titles whose first non-blank character is not a
     * letter.
     */
    private var selectedLetter: String? = null
    /**
     * Id of the "#" rail view. The adapter receives it through a lambda, so it always reads the id
     * from the latest buildAzSidebar, which creates new ids on every rebuild.
     */
    private var firstAzLetterId = View.NO_ID
    /**
     * Letter to rail view, so refreshAzHighlight can repaint every letter without searching the
     * view tree.
     */
    private val azLetterViews = mutableMapOf<String, TextView>()
    // Rating keys of titles hidden from the current library grid because they belong to a
    // collection (see loadLibraryWithCollections).
    private var libraryHiddenKeys: Set<String> = emptySet()
    /**
     * The adapter currently attached to the grid. applyGridFilter pushes its filtered lists here,
     * and it stays null until the first addGrid.
     */
    private var gridAdapter: PlexPosterAdapter? = null

    /** Type-to-search bar atop the all-libraries rows view (where the search button is hidden). */
    private var homeSearchBar: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        ApiClient.initialize(applicationContext)
        binding = ActivityPlexHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, so the lateinit fields are always initialised
        // before any load starts.
        serverUrl = intent.getStringExtra(EXTRA_SERVER_URL).orEmpty()
        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty()
        serverId = intent.getStringExtra(EXTRA_SERVER_ID).orEmpty()
        // A missing list becomes empty, so resolveReachableBaseUrl then has only serverUrl to try.
        connections = intent.getStringArrayListExtra(EXTRA_CONNECTIONS)?.toList().orEmpty()
        binding.serverName.text = intent.getStringExtra(EXTRA_SERVER_NAME).orEmpty()

        binding.modeLibrary.setOnClickListener { setLibraryMode(LibraryMode.LIBRARY) }
        binding.modeGenres.setOnClickListener { setLibraryMode(LibraryMode.GENRES) }
        binding.modeCollections.setOnClickListener { setLibraryMode(LibraryMode.COLLECTIONS) }
        binding.searchButton.setOnClickListener { showSearchDialog() }
        binding.plexOverflow.setOnClickListener { showPlexOptionsMenu() }

        // Rows view: a type-to-search box, shown only on the Home view.
        installHomeSearchBar()

        // The compact adjustments are applied only here, once per activity instance.
        // updateLibraryDropdownLabel, updateSearchButtonLabel and addGrid call isCompactWidth
        // again to match them.
        if (isCompactWidth()) {
            // Compact layout: a library dropdown replaces the sidebar, and the
            // Library/Genres/Collections tabs + search stack below the header.
            binding.serverName.visibility = View.GONE
            binding.sidebarScroll.visibility = View.GONE
            binding.sidebarDivider.visibility = View.GONE
            binding.libraryDropdown.visibility = View.VISIBLE
            binding.libraryDropdown.setOnClickListener { showLibraryPickerDialog() }

            // Stacking the header vertically puts the tab row under the dropdown instead of beside
            // it.
            binding.headerBar.orientation = LinearLayout.VERTICAL
            binding.headerBar.gravity = Gravity.START
            (binding.libraryModeBar.layoutParams as LinearLayout.LayoutParams).apply {
                width = LinearLayout.LayoutParams.MATCH_PARENT
                marginStart = 0
                // dp converted to pixels. At density 2.0 this gives a 20px top margin.
                topMargin = (10 * resources.displayMetrics.density).toInt()
            }

            // Smaller padding, text and gaps so the tab row fits on narrow widths.
            val density = resources.displayMetrics.density
            // At density 2.0 these give 20px horizontal padding, 16px vertical padding and a 12px
            // gap between the tab buttons.
            val padH = (10 * density).toInt()
            val padV = (8 * density).toInt()
            val gap = (6 * density).toInt()
            for (btn in listOf(
                binding.modeLibrary, binding.modeGenres, binding.modeCollections, binding.searchButton
            )) {
                btn.setPadding(padH, padV, padH, padV)
                btn.textSize = 13f
                (btn.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = gap
            }
        }

        // Saved values are held as pending because the libraries are not loaded yet.
        // restoreSelection checks the key against them once they arrive.
        pendingRestoreKey = savedInstanceState?.getString(STATE_SELECTED_KEY)
        // runCatching turns a name that no longer matches an enum value into null, so restore
        // falls back to the Library tab instead of crashing.
        pendingRestoreMode = savedInstanceState?.getString(STATE_LIBRARY_MODE)
            ?.let { runCatching { LibraryMode.valueOf(it) }.getOrNull() }
        pendingRestoreQuery = savedInstanceState?.getString(STATE_SEARCH_QUERY)

        // The loading indicator shown here is hidden later by whichever view load restoreSelection
        // starts, or by the failure branch.
        loadLibrariesAndHome()
    }

    /**
     * A null selectedKey is saved as null, which restores to Home. The query is saved only while
     * searchMode is on, so a plain letter filter is not restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SELECTED_KEY, selectedKey)
        outState.putString(STATE_LIBRARY_MODE, libraryMode.name)
        outState.putString(STATE_SEARCH_QUERY, if (searchMode) currentQuery else null)
    }

    override fun onResume() {
        super.onResume()
        // Once the libraries have loaded, returning to this screen refreshes the current view.
        if (!hasLoadedOnce) return
        // A non-null key reloads that library in its current mode; otherwise Home reloads.
        // loadLibraryContent also clears any search and letter filter, so returning from a detail
        // screen drops them.
        selectedKey?.let { loadLibraryContent(it) } ?: loadHomeContent()
    }

    private fun loadLibrariesAndHome() {
        setLoading(true)
        // The coroutine is tied to lifecycleScope, so it is cancelled if the activity is destroyed
        // during the network calls.
        lifecycleScope.launch {
            // Pick a reachable address among the server's known connections first.
            serverUrl = PlexRepository.resolveReachableBaseUrl(serverUrl, connections, accessToken)
            val result = PlexRepository.fetchLibraries(serverUrl, accessToken)
            // The order matters: libraries must be set before buildSidebar creates rows from them,
            // and both must exist before restoreSelection checks the saved key and highlights a
            // row.
            result.onSuccess {
                libraries = it
                buildSidebar()
                // Rebuild whatever view was visible before a config change / process death,
                // instead of always resetting to the Home rows.
                restoreSelection()
                focusInitialSidebarRow()
                // Set last, so an onResume during the load does not refresh a view that was never
                // built.
                hasLoadedOnce = true
            }.onFailure {
                setLoading(false)
                showEmpty(it.message ?: "Couldn't load this server's libraries.")
            }
        }
    }

    // On TV, put D-pad focus on the first library row (index 1), or on Home when the
    // server has no libraries.
    private fun focusInitialSidebarRow() {
        // Focus is placed only in "tv" mode; touch layouts keep their default focus.
        if (DeviceProfile.effectiveMode(this) != "tv") return
        // Posted so requestFocus runs after the newly added rows are attached and laid out.
        binding.sidebar.post {
            (sidebarRows.getOrNull(1) ?: sidebarRows.firstOrNull())?.requestFocus()
        }
    }

    /**
     * Clears the views and sidebarRows together, so the index mapping stays aligned when the
     * sidebar is rebuilt.
     */
    private fun buildSidebar() {
        binding.sidebar.removeAllViews()
        sidebarRows.clear()
        // The Home row carries a null key, which selectLibrary treats as the rows view.
        val homeRow = makeSidebarRow("Home", null, "🏠")
        binding.sidebar.addView(homeRow)
        sidebarRows += homeRow
        libraries.forEach { library ->
            val row = makeSidebarRow(library.title, library.key, iconForPlex(library.title, library.type))
            binding.sidebar.addView(row)
            sidebarRows += row
        }
    }

    /**
     * Builds a two-line row (icon, newline, label) whose click selects the captured key, or Home
     * when the key is null.
     */
    private fun makeSidebarRow(label: String, key: String?, icon: String): TextView {
        val density = resources.displayMetrics.density
        val iconSpan = SpannableString("$icon\n$label")
        // The span covers icon.length UTF-16 chars, so a two-char emoji such as the house gets
        // both code units enlarged 1.7x while the label keeps the 11sp size.
        iconSpan.setSpan(RelativeSizeSpan(1.7f), 0, icon.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return TextView(this).apply {
            text = iconSpan
            textSize = 11f
            gravity = Gravity.CENTER
            // Three lines leave room for the icon line plus a label wrapped over two lines before
            // the ellipsis.
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(2 * density, 1f)
            setTextColor(themeColor(R.attr.tTextPrimary))
            setBackgroundResource(R.drawable.menu_row_selector)
            val pad = (4 * density).toInt()
            val vpad = (10 * density).toInt()
            setPadding(pad, vpad, pad, vpad)
            isFocusable = true
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = pad }
            setOnClickListener { selectLibrary(key) }
        }
    }

    /**
     * The name is checked first, so a library named with "theater" or "theatre" gets the masks
     * icon whatever its type. A null or unknown type gets the folder icon.
     */
    private fun iconForPlex(name: String?, type: String?): String {
        val lowerName = name?.lowercase() ?: ""
        if (lowerName.contains("theater") || lowerName.contains("theatre")) return "🎭"
        return when (type?.lowercase()) {
            "show" -> "📺"
            "movie" -> "🎬"
            "artist" -> "🎵"
            "photo" -> "🖼️"
            else -> "📁"
        }
    }

    /** Compact layout (library dropdown instead of the sidebar): never on TV; landscape or under 600dp wide. */
    private fun isCompactWidth(): Boolean =
        DeviceProfile.effectiveMode(this) != "tv" &&
            (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                resources.configuration.screenWidthDp < 600)

    // Overflow menu: switch server, add a server, auto-connect, all servers, and the
    // "hide items that are in collections" option.
    private fun showPlexOptionsMenu() {
        // Same preference file and key that loadLibraryWithCollections reads, so the toggle below
        // changes how library grids are built.
        val prefs = getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
        val servers = MediaServerProfileStore.all(this)

        // Servers, actions and options each sit in their own menu group.
        val overflow = PopupMenu(this, binding.plexOverflow)
        // Server item ids are ID_SERVER_BASE + index, so the third server gets id 102. The else
        // branch below subtracts the base to find the server again.
        servers.forEachIndexed { index, server ->
            overflow.menu.add(GROUP_SERVERS, ID_SERVER_BASE + index, index, server.name).apply {
                isCheckable = true
                isChecked = server.id == serverId
            }
        }
        // An exclusive checkable group, so at most one server shows as checked, like radio
        // buttons.
        overflow.menu.setGroupCheckable(GROUP_SERVERS, true, true)
        overflow.menu.add(GROUP_ACTIONS, ID_ADD_SERVER, 100, "Add Server")
        overflow.menu.add(GROUP_ACTIONS, ID_AUTO_CONNECT, 101, "Auto-connect on startup").apply {
            isCheckable = true
            // Ticked only when this server is the stored auto-connect default.
            isChecked = MediaServerProfileStore.defaultServerId(this@PlexHomeActivity) == serverId
        }
        overflow.menu.add(GROUP_ACTIONS, ID_ALL_SERVERS, 102, "All servers")
        overflow.menu.add(GROUP_OPTIONS, ID_HIDE_COLLECTIONS, 200, "Hide items that are in collections").apply {
            isCheckable = true
            isChecked = prefs.getBoolean("hide_plex_collection_items", false)
        }

        // Always returns true, so every click counts as handled.
        overflow.setOnMenuItemClickListener { item ->
            when (val id = item.itemId) {
                ID_ADD_SERVER -> startActivity(Intent(this, AddMediaServerActivity::class.java))
                ID_AUTO_CONNECT -> {
                    // Toggles the default: if this server already is the default, the default is
                    // cleared to null; otherwise this server becomes the default.
                    val wasDefault = MediaServerProfileStore.defaultServerId(this) == serverId
                    MediaServerProfileStore.setDefaultServer(this, if (wasDefault) null else serverId)
                    Toast.makeText(
                        this,
                        if (wasDefault) "Auto-connect turned off"
                        else "This server will open automatically on startup",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                ID_ALL_SERVERS -> {
                    startActivity(Intent(this, MyMediaActivity::class.java)
                        .putExtra("show_list", true))
                    // finish() means Back from the server list does not return to this server.
                    finish()
                }
                ID_HIDE_COLLECTIONS -> {
                    // Android does not flip a checkable menu item by itself, so the new state is
                    // the inverse of the current tick, and the tick is set by hand below.
                    val hide = !item.isChecked
                    prefs.edit().putBoolean("hide_plex_collection_items", hide).apply()
                    item.isChecked = hide
                    Toast.makeText(
                        this,
                        if (hide) "In-collection titles will be hidden in Plex libraries"
                        else "In-collection titles will show in Plex libraries",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Refresh the current view so the new rule shows immediately.
                    if (hasLoadedOnce) {
                        // Reloading rebuilds the grid with the new hide rule; Home reloads too,
                        // although its rows do not use that preference.
                        selectedKey?.let { loadLibraryContent(it) } ?: loadHomeContent()
                    }
                }
                else -> {
                    // Subtracting the base gives the list index. getOrNull returns null for an
                    // index outside the list, and picking the current server does nothing.
                    val server = servers.getOrNull(id - ID_SERVER_BASE)
                    if (server != null && server.id != serverId) openServerHome(server)
                }
            }
            true
        }
        overflow.show()
    }

    /**
     * A profile whose type is "plex" reopens this activity; any other type opens the Emby screen.
     * The current screen finishes in both cases.
     */
    private fun openServerHome(server: MediaServerProfile) {
        startActivity(
            if (server.type == "plex") PlexHomeActivity.intent(this, server)
            else EmbyHomeActivity.intent(this, server)
        )
        finish()
    }

    /** List picker dialog styled with the app theme. */
    private fun showThemedListDialog(
        title: CharSequence?,
        items: Array<String>,
        onPick: (Int) -> Unit
    ) {
        val textColor = themeColor(R.attr.tTextPrimary)
        // The layout resource is 0 because getView builds each row itself. A recycled convertView
        // is reused when it is already a TextView.
        val adapter = object : android.widget.ArrayAdapter<String>(this, 0, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = (convertView as? TextView) ?: TextView(context).apply {
                    val pad = (16 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                    textSize = 16f
                    setTextColor(textColor)
                    isAllCaps = false
                    setBackgroundResource(R.drawable.menu_row_selector)
                }
                row.text = getItem(position)
                return row
            }
        }
        val builder = AlertDialog.Builder(this, R.style.Theme_DinoTV_Dialog)
        if (title != null) builder.setTitle(title)
        // onPick receives the tapped index, and Cancel just dismisses the dialog.
        builder.setAdapter(adapter) { _, which -> onPick(which) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Compact layout: the dropdown that replaces the library sidebar. */
    private fun showLibraryPickerDialog() {
        // Index 0 is Home and index i maps to libraries[i-1], matching the sidebar.
        val names = (listOf("Home") + libraries.map { it.title }).toTypedArray()
        showThemedListDialog("Choose a library", names) { which ->
            selectLibrary(if (which == 0) null else libraries.getOrNull(which - 1)?.key)
        }
    }

    /** Keep the compact dropdown's label in sync with the current selection. */
    private fun updateLibraryDropdownLabel(key: String?) {
        // Does nothing on the sidebar layout. A key that matches no library is labelled "Library".
        if (!isCompactWidth()) return
        val label = if (key == null) "Home" else libraries.firstOrNull { it.key == key }?.title ?: "Library"
        binding.libraryDropdown.text = "$label  ▾"
    }

    /** Re-open the view that was showing before a rotation/recreate instead of resetting to Home. */
    private fun restoreSelection() {
        // A missing key, or one the server no longer lists, falls back to Home. A search saved on
        // the Home view is therefore not restored, because the query is applied only in the
        // library branch.
        val key = pendingRestoreKey
        val query = pendingRestoreQuery
        if (key == null || libraries.none { it.key == key }) {
            selectLibrary(null)
        } else {
            // selectLibrary starts a Library-tab load first. setLibraryMode then cancels that
            // contentJob and loads the restored mode, and runSearch cancels it again for a
            // restored query.
            selectLibrary(key)
            val mode = pendingRestoreMode?.takeIf { it != LibraryMode.LIBRARY }
            if (mode != null) setLibraryMode(mode)
            query?.takeIf { it.isNotBlank() }?.let(::runSearch)
        }
        // Cleared so nothing reapplies the saved state on a later pass.
        pendingRestoreKey = null
        pendingRestoreMode = null
        pendingRestoreQuery = null
    }

    private fun selectLibrary(key: String?) {
        // Changing libraries also drops the genre drilldown and returns to the Library tab.
        selectedKey = key
        selectedGenreKey = null
        libraryMode = LibraryMode.LIBRARY // each library opens on its library tab

        updateLibraryDropdownLabel(key)

        // Highlights the row whose key equals the selection. Row 0 has a null key, so it matches
        // Home.
        for ((index, row) in sidebarRows.withIndex()) {
            val rowKey = if (index == 0) null else libraries.getOrNull(index - 1)?.key
            if (rowKey == key) {
                row.setBackgroundColor(themeColor(R.attr.tAccent))
                row.setTextColor(themeColor(R.attr.tAccentText))
            } else {
                row.setBackgroundResource(R.drawable.menu_row_selector)
                row.setTextColor(themeColor(R.attr.tTextPrimary))
            }
        }

        // Home view: hide the library tabs and show the home-level search box instead.
        binding.libraryModeBar.visibility = if (key == null) View.GONE else View.VISIBLE
        // Library and Genres are shown again on every selection.
        binding.modeLibrary.visibility = View.VISIBLE
        binding.modeGenres.visibility = View.VISIBLE
        // Collections defaults to hidden; the library load shows it once it finds collections.
        binding.modeCollections.visibility = View.GONE
        // The home-level search box only shows on the all-libraries rows view.
        homeSearchBar?.visibility = if (key == null) View.VISIBLE else View.GONE
        // Syncs the tab highlight with the LIBRARY mode set above before the load starts.
        updateModeButtons()
        // Both loads cancel contentJob, so switching quickly leaves only the newest load running.
        if (key == null) loadHomeContent() else loadLibraryContent(key)
    }

    /**
     * On Home (selectedKey null) this only records the mode and repaints the tabs, without loading
     * anything.
     */
    private fun setLibraryMode(mode: LibraryMode) {
        libraryMode = mode
        selectedGenreKey = null
        updateModeButtons()
        selectedKey?.let { loadLibraryContent(it) }
    }

    private fun updateModeButtons() {
        binding.modeLibrary.isSelected = libraryMode == LibraryMode.LIBRARY
        binding.modeGenres.isSelected = libraryMode == LibraryMode.GENRES
        binding.modeCollections.isSelected = libraryMode == LibraryMode.COLLECTIONS
    }

    /** Home: Continue Watching first, then Recently Added per library, with TV episodes grouped by show. */
    private fun loadHomeContent() {
        // Shows the rows area and clears old rows before launching, so sections from a previous
        // view cannot mix in.
        setLoading(true)
        showRowsView()
        binding.sectionsContainer.removeAllViews()
        binding.emptyState.visibility = View.GONE
        // Cancelling the previous load stops it from appending rows after this one starts.
        contentJob?.cancel()
        contentJob = lifecycleScope.launch {
            var anySection = false

            // Continue Watching — long-press offers restart / remove.
            val onDeck = PlexRepository.fetchOnDeck(serverUrl, accessToken).getOrDefault(emptyList())
            if (onDeck.isNotEmpty()) {
                // Continue Watching rows get the restart/remove long-press; Recently Added rows
                // get the watched toggle.
                addRow("Continue Watching", onDeck, ::showContinueWatchingActions)
                anySection = true
            }

            // Recently Added — one library at a time, in library order.
            for (library in libraries) {
                // One request per library, made one after another, so rows appear in library order
                // as each reply arrives.
                val recent = PlexRepository.fetchRecentlyAdded(serverUrl, library.key, accessToken)
                    .getOrDefault(emptyList())
                if (recent.isEmpty()) continue
                // Only libraries whose type is "show" (any case) collapse episodes. Each show with
                // more than one episode costs an extra metadata request.
                val display = if (library.type.equals("show", ignoreCase = true)) {
                    groupRecentlyAddedEpisodes(recent)
                } else {
                    recent
                }
                addRow("Recently Added in ${library.title}", display, ::showWatchedToggleDialog)
                anySection = true
            }

            // If this job was cancelled while its last fetch was running, this stops it, so a
            // replaced load cannot hide the spinner or show an empty message over newer content.
            ensureActive()
            setLoading(false)
            // The empty message appears only when no section had any items.
            if (!anySection) showEmpty("Nothing to show here yet.")
        }
    }

    /** Loads the selected library in the current mode: all items, genres, or collections. */
    private fun loadLibraryContent(key: String) {
        // Any running search is cancelled and its state cleared, so the library always reloads
        // unfiltered. libraryHiddenKeys is emptied until the Library-tab load recomputes it.
        setLoading(true)
        binding.emptyState.visibility = View.GONE
        searchJob?.cancel()
        searchMode = false
        currentQuery = ""
        libraryHiddenKeys = emptySet()
        contentJob?.cancel()
        contentJob = lifecycleScope.launch {
            when (libraryMode) {
                // Collection folders, hidden-key filtering and paging are all handled by
                // loadLibraryWithCollections.
                LibraryMode.LIBRARY -> loadLibraryWithCollections(key)

                LibraryMode.COLLECTIONS -> {
                    PlexRepository.fetchCollections(serverUrl, key, accessToken)
                        .onSuccess { cols ->
                            setLoading(false)
                            // Hide the tab for a library with no collections.
                            binding.modeCollections.visibility =
                                if (cols.isEmpty()) View.GONE else View.VISIBLE
                            // An empty list switches back to the rows area so the empty message
                            // has somewhere to show.
                            if (cols.isEmpty()) {
                                showRowsView()
                                showEmpty("This library has no collections.")
                            } else {
                                // addGrid calls showGridView, which shows the search button; the
                                // next line hides it again.
                                addGrid(cols)
                                // The collections list has no search.
                                binding.searchButton.visibility = View.GONE
                            }
                        }
                        .onFailure {
                            // A result holding a CancellationException means this job was
                            // superseded. Rethrowing ends the coroutine instead of painting an
                            // error over the newer view.
                            if (it is CancellationException) throw it
                            setLoading(false)
                            showRowsView()
                            showEmpty(it.message ?: "Couldn't load collections for this library.")
                        }
                }

                LibraryMode.GENRES -> {
                    // Stage one lists the genres. Tapping a genre sets selectedGenreKey and calls
                    // this method again, which then takes the else branch.
                    if (selectedGenreKey == null) {
                        showRowsView()
                        binding.sectionsContainer.removeAllViews()
                        PlexRepository.fetchGenres(serverUrl, key, accessToken)
                            .onSuccess { genres ->
                                setLoading(false)
                                if (genres.isEmpty()) showEmpty("No genres found for this library.")
                                else addGenreList(key, genres)
                            }
                            .onFailure {
                                if (it is CancellationException) throw it
                                setLoading(false)
                                showEmpty(it.message ?: "Couldn't load genres for this library.")
                            }
                    } else {
                        // Content type from the library's own type: 2 for shows, 1 otherwise.
                        val sectionType = libraries.firstOrNull { it.key == key }?.type.orEmpty()
                        // A library of type "Show" gives 2; "movie", an unknown type or a key not
                        // found in libraries gives 1.
                        val type = if (sectionType.lowercase() == "show") 2 else 1
                        Log.w("PlexHomeActivity", "section $key type=\"$sectionType\" -> contentType=$type")
                        PlexRepository.fetchGenreItems(
                            serverUrl, key, selectedGenreKey!!, type, accessToken
                        ).onSuccess { items ->
                            setLoading(false)
                            if (items.isEmpty()) {
                                showRowsView()
                                showEmpty("Nothing found in this genre.")
                            } else {
                                addGrid(items)
                            }
                        }.onFailure {
                            if (it is CancellationException) throw it
                            setLoading(false)
                            showRowsView()
                            showEmpty(it.message ?: "Couldn't load this genre.")
                        }
                    }
                }
            }
        }
    }

    // Shows the first page, then fetches the remaining pages one after another, appending each.
    private suspend fun loadGridPaged(key: String) {
        val first = PlexRepository.fetchAllItemsPage(serverUrl, key, accessToken, 0, 200)
            .getOrElse {
                setLoading(false)
                showRowsView()
                showEmpty(it.message ?: "Couldn't load this library.")
                return
            }
        setLoading(false) // show the first page promptly
        if (first.items.isEmpty()) {
            showRowsView()
            showEmpty("This library is empty.")
            return
        }
        addGrid(first.items)

        // Fetch up to the server's total, capped at 5000 items; stop on an empty page or an error.
        var offset = first.items.size
        val ceiling = minOf(first.totalSize, 5000)
        while (offset < ceiling) {
            val page = PlexRepository.fetchAllItemsPage(serverUrl, key, accessToken, offset, 200)
                .getOrElse {
                    if (it is CancellationException) throw it
                    return
                }
            if (page.items.isEmpty()) return
            appendGridItems(page.items)
            offset += page.items.size
        }
    }

    /**
     * The full library with its collections as folder tiles. The grid appears as soon as the
     * first page loads and grows page by page; the A–Z rail reflects what's loaded so far.
     */
    private suspend fun loadLibraryWithCollections(key: String) {
        // Tag each collection with its collectionMode (-1 when unset).
        val collections = PlexRepository.fetchCollections(serverUrl, key, accessToken).getOrDefault(emptyList())
        // The Collections tab shows only when the library has collections; a failed fetch counts
        // as none.
        binding.modeCollections.visibility = if (collections.isEmpty()) View.GONE else View.VISIBLE
        // A null collectionMode becomes -1, so the filters below can compare plain integers.
        val collectionsTagged = collections.map { it to (it.collectionMode ?: -1) }

        // Mode 0 collections get no folder tile and never hide their children.
        // Mode 1 collections always hide their children from the grid; with the
        // "Hide items that are in collections" option on, every other collection does too.
        val hideCollectionItems = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getBoolean("hide_plex_collection_items", false)
        // For modes [0, 1, -1, 2], the tiles are the 1, -1 and 2 collections. Hiding covers only
        // the mode-1 collection while the option is off, and all three while it is on.
        val tiles = collectionsTagged.filter { it.second != 0 }.map { it.first }
        val hidingCollections = collectionsTagged
            .filter { it.second == 1 || (hideCollectionItems && it.second != 0) }
            .map { it.first }
        // The children of those collections are fetched concurrently within this job's scope,
        // before the first page, so hidden titles never show.
        val hiddenKeys: Set<String> =
            if (hidingCollections.isEmpty()) emptySet() else coroutineScope {
                hidingCollections.map { collection ->
                    async {
                        PlexRepository.fetchChildren(serverUrl, collection.ratingKey, accessToken)
                            .getOrDefault(emptyList())
                            .map { it.ratingKey }
                    }
                }.awaitAll().flatten().toSet()
            }
        // Stored for the running load; loadLibraryContent resets it to empty before each reload.
        libraryHiddenKeys = hiddenKeys
        Log.w("DinoPlexCollections", "library=$key collections=${collections.size} tiles=${tiles.size} hideItemsCollections=${hidingCollections.size} hiddenTitles=${hiddenKeys.size}")

        // The first page (offset 0, 200 items) gives the grid its initial content and also gives
        // totalSize, which bounds the paging loop.
        PlexRepository.fetchAllItemsPage(serverUrl, key, accessToken, 0, 200)
            .onFailure {
                if (it is CancellationException) throw it
                setLoading(false)
                // When the first page fails but collection folders exist, the grid still shows
                // just the folders.
                if (tiles.isNotEmpty()) addGrid(sortLibrary(tiles)) // at least show collection folders
                else {
                    showRowsView()
                    binding.sectionsContainer.removeAllViews()
                    showEmpty(it.message ?: "Couldn't load this library.")
                }
            }
            .onSuccess { firstPage ->
                setLoading(false)
                // Titles that belong to hiding collections are removed before anything is drawn.
                val firstItems = firstPage.items.filter { it.ratingKey !in hiddenKeys }
                // Folder tiles and titles are sorted together, so folders sit among the titles by
                // name.
                val items = sortLibrary(tiles + firstItems)
                if (items.isEmpty()) {
                    showRowsView()
                    binding.sectionsContainer.removeAllViews()
                    showEmpty("This library is empty.")
                    return@onSuccess
                }
                addGrid(items)

                // Page offsets count fetched items, not the filtered ones.
                var offset = firstPage.items.size
                // A totalSize of 7300 gives a ceiling of 5000, so at most 25 pages of 200 are
                // requested in total.
                val ceiling = minOf(firstPage.totalSize, 5000)
                while (offset < ceiling) {
                    val page = PlexRepository.fetchAllItemsPage(serverUrl, key, accessToken, offset, 200)
                        .getOrElse { if (it is CancellationException) throw it else return@onSuccess }
                    // An empty page ends the loop even if the ceiling has not been reached.
                    if (page.items.isEmpty()) break
                    offset += page.items.size
                    // While a search owns the grid, pages are skipped but offsets still advance.
                    if (searchMode) continue // a search drives the grid
                    // Apply the same hidden-key filter as the first page.
                    val filtered = page.items.filter { it.ratingKey !in hiddenKeys }
                    // The whole list is re-sorted, so each page's titles move into their
                    // alphabetical places among those already shown. Re-filtering keeps any active
                    // letter.
                    gridFullItems = sortLibrary(gridFullItems + filtered)
                    applyGridFilter(currentQuery, selectedLetter)
                    // The rail is rebuilt after every page.
                    buildAzSidebar()
                }
            }
    }

    /** Library grid order: alphabetical by title. */
    private fun sortLibrary(items: List<PlexMetadataDto>): List<PlexMetadataDto> =
        items.sortedBy { it.title.lowercase() }

    /** Append a freshly-loaded page to the grid + rail. */
    private fun appendGridItems(newItems: List<PlexMetadataDto>) {
        if (newItems.isEmpty()) return
        // Searching drives the grid; don't let a fetched page replace the search results —
        // clearing the search reloads the library.
        if (searchMode) return
        gridFullItems = gridFullItems + newItems // keep full-library order
        applyGridFilter(currentQuery, selectedLetter) // re-apply search + letter, update grid
        buildAzSidebar()
    }

    /** Collapses several recently added episodes of the same show into one show tile. */
    private suspend fun groupRecentlyAddedEpisodes(episodes: List<PlexMetadataDto>): List<PlexMetadataDto> {
        // Episodes are grouped by their show key; items without one group under their own key.
        // groupBy keeps first-seen order, so three episodes of show X followed by one of show Y
        // give an X tile and then Y's episode.
        val groupedBySeries = episodes.groupBy { it.grandparentRatingKey ?: it.ratingKey }
        return groupedBySeries.map { (_, eps) ->
            if (eps.size == 1) return@map eps.first()
            val first = eps.first()
            val showKey = first.grandparentRatingKey ?: first.ratingKey
            // If this fetch fails, childCount stays null; the tile is still built from the first
            // episode's show fields.
            val showDetail = PlexRepository.fetchMetadataItem(serverUrl, showKey, accessToken).getOrNull()
            // The episode becomes a show tile: the show's key, title and art, type "show" so a
            // click opens the show, and leafCount set to the number of grouped episodes.
            first.copy(
                ratingKey = showKey,
                type = "show",
                title = first.grandparentTitle ?: first.title,
                thumb = first.grandparentThumb,
                childCount = showDetail?.childCount,
                leafCount = eps.size
            )
        }
    }

    /**
     * Appends a heading and a horizontal poster row to sectionsContainer. Rows built for search
     * results pass no long-press handler.
     */
    private fun addRow(
        title: String,
        items: List<PlexMetadataDto>,
        onLongClick: ((PlexMetadataDto) -> Unit)? = null
    ) {
        binding.sectionsContainer.addView(sectionHeading(title))
        val recycler = posterRecyclerView()
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = PlexPosterAdapter(items, serverUrl, accessToken, onClick = { onPosterClick(it) }, onLongClick = onLongClick)
        binding.sectionsContainer.addView(recycler)
    }

    private fun addGrid(titles: List<PlexMetadataDto>) {
        // Switching to the grid area first also sets the search button's visibility for the
        // current selection.
        showGridView()
        // Setting a new title list resets the letter filter, and the query filter unless a search
        // is active, so the grid starts unfiltered.
        gridFullItems = titles
        selectedLetter = null
        if (!searchMode) currentQuery = ""
        updateSearchButtonLabel()
        val density = resources.displayMetrics.density
        // Screen width in dp; for example 2560px at density 2.0 is 1280dp.
        val screenWidthDp = resources.displayMetrics.widthPixels / density

        // Compact: 400dp gives (400-48)/120 = 2.9, so 2 columns, and 900dp gives 7 capped to 6.
        // Wide: 1280dp gives (1280-220)/140 = 7.6, so 7 columns, and never fewer than 3.
        val spanCount = if (isCompactWidth()) {
            ((screenWidthDp - 48) / 120).toInt().coerceIn(2, 6)
        } else {
            // Leave room for the sidebars, then fit 140dp cells.
            val availableWidthDp = screenWidthDp - 220
            (availableWidthDp / 140).toInt().coerceAtLeast(3)
        }

        // Arguments are positional: titles, server, token, the rail's first-letter id via a
        // lambda, a flag, the long-press handler, then the click handler.
        val adapter = PlexPosterAdapter(
            titles,
            serverUrl,
            accessToken,
            { firstAzLetterId },
            true,
            ::showWatchedToggleDialog,
            ::onPosterClick
        )
        gridAdapter = adapter
        binding.libraryGrid.layoutManager = GridLayoutManager(this, spanCount)

        // Removing old decorations stops spacing from stacking each time addGrid runs again.
        while (binding.libraryGrid.itemDecorationCount > 0) {
            binding.libraryGrid.removeItemDecorationAt(0)
        }
        val margin = (10 * density).toInt()
        binding.libraryGrid.addItemDecoration(GridSpacingItemDecoration(spanCount, margin))

        binding.libraryGrid.adapter = adapter
        buildAzSidebar()

        // Re-apply the layout manager once the grid has been laid out.
        binding.libraryGrid.post {
            // Skipped while the grid has no width yet or the activity is finishing.
            if (binding.libraryGrid.width > 0 && !isFinishing) {
                binding.libraryGrid.layoutManager = GridLayoutManager(this, spanCount)
            }
        }
    }

    /** Rebuild the A–Z letter rail. */
    private fun buildAzSidebar() {
        // Both the views and the map are cleared, so stale letters from a previous build are not
        // repainted.
        binding.azSidebar.removeAllViews()
        azLetterViews.clear()
        val density = resources.displayMetrics.density
        // '#' = titles that don't start with a letter.
        val letters = listOf("#") + ('A'..'Z').map { it.toString() }
        letters.forEachIndexed { index, letter ->
            val tv = TextView(this).apply {
                // A fresh id on every rebuild; firstAzLetterId is updated to the new "#" id below.
                id = View.generateViewId()
                text = letter; textSize = 12f; gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                minHeight = (20 * density).toInt(); val p = (2 * density).toInt(); setPadding(0, p, 0, p)
                // Letters take D-pad focus but not touch focus, so a tap clicks at once.
                isFocusable = true; isFocusableInTouchMode = false
                isClickable = true
                background = ContextCompat.getDrawable(this@PlexHomeActivity, R.drawable.az_letter_selector)
                setOnClickListener { toggleLetterFilter(letter) }
                // Repaints on gaining or losing focus, since focus changes the letter's colour.
                setOnFocusChangeListener { _, _ -> updateLetterAppearance(this, letter) }
            }
            if (index == 0) firstAzLetterId = tv.id
            azLetterViews[letter] = tv
            updateLetterAppearance(tv, letter)
            binding.azSidebar.addView(tv)
        }
    }

    private fun updateLetterAppearance(tv: TextView, letter: String) {
        // Focus takes priority over selection, and selection over the normal look, so a focused
        // selected letter uses the focus colours.
        val isSelected = letter == selectedLetter
        when {
            tv.isFocused -> {
                tv.setTextColor(themeColor(R.attr.tAccentText))
                tv.setTypeface(tv.typeface, Typeface.BOLD)
            }
            isSelected -> {
                tv.setTextColor(themeColor(R.attr.tAccent))
                tv.setTypeface(tv.typeface, Typeface.BOLD)
            }
            else -> {
                tv.setTextColor(themeColor(R.attr.tTextSecondary))
                tv.setTypeface(tv.typeface, Typeface.NORMAL)
            }
        }
    }

    private fun refreshAzHighlight() {
        azLetterViews.forEach { (letter, tv) -> updateLetterAppearance(tv, letter) }
    }

    /** Tapping an A–Z letter toggles a client-side filter over loaded titles (tap again to clear). */
    private fun toggleLetterFilter(letter: String) {
        // In search mode a letter tap clears the search and reloads the library instead.
        if (searchMode) {
            // Instead of filtering the search results, the tap ends the search and reloads the
            // library.
            clearSearch()
            return
        }
        // Tapping the active letter again clears the letter filter.
        val next = if (selectedLetter == letter) null else letter
        // A letter tap also drops any client-side query, so only the letter filters the grid.
        currentQuery = ""
        updateSearchButtonLabel()
        applyGridFilter(currentQuery, next)
    }

    /** Search dialog: Search runs the query, Clear restores the normal view. */
    private fun showSearchDialog() {
        // Prefilled with the current query, with the cursor at the end, so the user can edit it.
        val input = EditText(this).apply {
            setText(currentQuery)
            hint = "Movie or show title"
            // A dark dialog with a dark EditText would render the typed query invisible.
            setTextColor(themeColor(R.attr.tTextPrimary))
            setHintTextColor(themeColor(R.attr.tTextSecondary))
            setSelection(text.length)
        }
        val pad = (20 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        // Uses the platform AlertDialog rather than the themed AppCompat builder used for the list
        // dialogs.
        android.app.AlertDialog.Builder(this)
            .setTitle(if (selectedKey == null) "Search all libraries" else "Search this library")
            .setView(container)
            .setPositiveButton("Search") { _, _ ->
                val query = input.text.toString().trim()
                // A blank query behaves like Clear.
                if (query.isBlank()) clearSearch() else runSearch(query)
            }
            .setNeutralButton("Clear") { _, _ -> clearSearch() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun runSearch(term: String) {
        // Captured at start, so results go to the view that was active when the search began.
        val sectionKey = selectedKey
        searchMode = true
        currentQuery = term
        selectedLetter = null
        // The letter rail and button label update before the request, so the new state shows at
        // once.
        updateSearchButtonLabel()
        refreshAzHighlight()
        contentJob?.cancel() // stop the paged browse fetch so it can't overwrite these results
        setLoading(true)
        binding.emptyState.visibility = View.GONE
        // Cancel a superseded search so only the latest request survives.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // With a library selected, results fill the grid; on Home, results come back per
            // library and become one row each.
            if (sectionKey != null) {
                PlexRepository.searchLibrary(serverUrl, sectionKey, accessToken, term)
                    .onSuccess { items ->
                        setLoading(false)
                        if (items.isEmpty()) {
                            showRowsView()
                            showEmpty("No results for \"$term\".")
                        } else {
                            // addGrid keeps currentQuery because searchMode is already true, so
                            // the button still shows the term.
                            addGrid(items)
                        }
                    }
                    .onFailure {
                        if (it is CancellationException) throw it
                        setLoading(false)
                        showRowsView()
                        showEmpty(it.message ?: "Search failed.")
                    }
            } else {
                PlexRepository.searchAllLibraries(serverUrl, accessToken, term)
                    .onSuccess { sections ->
                        setLoading(false)
                        // Each pair is a library and its matches. When every list is empty, a
                        // single message is shown instead of empty rows.
                        if (sections.all { it.second.isEmpty() }) {
                            showRowsView()
                            showEmpty("No results for \"$term\".")
                        } else {
                            showRowsView()
                            binding.sectionsContainer.removeAllViews()
                            // Libraries with no matches get no row.
                            for ((library, items) in sections) {
                                if (items.isNotEmpty()) addRow(library.title, items)
                            }
                        }
                    }
                    .onFailure {
                        if (it is CancellationException) throw it
                        setLoading(false)
                        showRowsView()
                        showEmpty(it.message ?: "Search failed.")
                    }
            }
        }
    }

    private fun clearSearch() {
        // Only the search job is cancelled here; the reloads below cancel contentJob themselves.
        searchJob?.cancel()
        searchMode = false
        currentQuery = ""
        selectedLetter = null
        updateSearchButtonLabel()
        val sectionKey = selectedKey
        if (sectionKey != null) {
            // Reloading drops the search results and restores the library's full paged view.
            loadLibraryContent(sectionKey) // restores the full active library + A–Z
        } else {
            loadHomeContent()
        }
    }

    private fun updateSearchButtonLabel() {
        // Compact layouts show only the icon, plus a cross while a query is set; wider layouts
        // also show the label or the quoted term.
        binding.searchButton.text = when {
            // Compact tabs row only fits so much: icon without the trailing label.
            isCompactWidth() && currentQuery.isBlank() -> "🔍"
            isCompactWidth() -> "🔍 ✕"
            currentQuery.isBlank() -> "🔍  Search this library"
            else -> "🔍  \"$currentQuery\" ✕"
        }
    }

    /** Filter the loaded grid by query + letter and push matches to the adapter. */
    private fun applyGridFilter(query: String, letter: String?) {
        // The letter passed in becomes the selection, so toggleLetterFilter passes the next value,
        // not the old one.
        selectedLetter = letter
        refreshAzHighlight()
        val filtered = gridFullItems.filter { item ->
            val title = (if (item.type == "episode") item.grandparentTitle else null) ?: item.title
            // A blank query matches everything, otherwise a case-insensitive substring match is
            // used. "mon" matches "12 Monkeys".
            val matchesQuery = query.isBlank() || title.contains(query, ignoreCase = true)
            val matchesLetter = when (letter) {
                // "12 Monkeys" falls under "#", "  alien" under "A" after trimming, and a blank
                // title also falls under "#".
                null -> true
                "#" -> !title.trimStart().firstOrNull()?.uppercaseChar().let { it != null && it.isLetter() }
                else -> title.trimStart().firstOrNull()?.uppercaseChar() == letter[0]
            }
            matchesQuery && matchesLetter
        }
        // Only the visible list changes; gridFullItems keeps every loaded title so clearing
        // filters restores them.
        gridAdapter?.updateItems(filtered)
        // Tell the user why the grid is empty instead of leaving a blank screen.
        binding.emptyState.apply {
            // This message replaces whatever the empty state showed before.
            if (filtered.isEmpty()) {
                visibility = View.VISIBLE
                binding.emptyState.text = "No titles match."
            } else {
                visibility = View.GONE
            }
        }
    }

    /** Lists a library's genres as tappable rows separated by thin dividers. */
    private fun addGenreList(libraryKey: String, genres: List<PlexDirectoryDto>) {
        // Rows and 1dp dividers are appended to sectionsContainer, which loadLibraryContent
        // cleared before the fetch.
        val density = resources.displayMetrics.density
        for (genre in genres) {
            val row = TextView(this).apply {
                text = genre.title; textSize = 15f
                setTextColor(themeColor(R.attr.tTextPrimary))
                setBackgroundResource(R.drawable.menu_row_selector)
                val h = (16 * density).toInt(); val v = (14 * density).toInt()
                setPadding(h, v, h, v)
                isFocusable = true; isClickable = true
                // Stores the genre and reloads the same library, which now takes the genre-items
                // branch.
                setOnClickListener { selectedGenreKey = genre.key; loadLibraryContent(libraryKey) }
            }
            binding.sectionsContainer.addView(row)
            // The divider height is density.toInt() pixels, so at density 2.0 it is 2px;
            // fractional densities round down.
            binding.sectionsContainer.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    density.toInt() // a 1dp line
                )
                setBackgroundColor(themeColor(R.attr.tPanelAlt))
            })
        }
    }

    /**
     * A bold 18sp heading with 16dp sides, 18dp top and 8dp bottom padding, used above each poster
     * row.
     */
    private fun sectionHeading(title: String): TextView {
        val density = resources.displayMetrics.density
        return TextView(this).apply {
            text = title
            setTextColor(themeColor(R.attr.tTextPrimary))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding((16 * density).toInt(), (18 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
        }
    }

    private fun posterRecyclerView(): RecyclerView {
        val density = resources.displayMetrics.density
        return RecyclerView(this).apply {
            setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
            // With clipToPadding off, posters scroll through the side padding instead of being cut
            // off at its edge.
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun onPosterClick(item: PlexMetadataDto) {
        Log.w("PlexHomeActivity", "onPosterClick: type=${item.type} title=\"${item.title}\" ratingKey=${item.ratingKey} parentRatingKey=${item.parentRatingKey} grandparentRatingKey=${item.grandparentRatingKey}")
        // Movies, shows, artists, albums and collections open detail screens; episodes and tracks
        // play at once, and any other type only shows a toast.
        when (item.type) {
            "movie" -> startActivity(PlexMovieDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey))
            // A show opens its detail screen; episodes play directly.
            "show" -> startActivity(PlexShowDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey))
            "episode" -> playItem(item, restart = false)
            // Artists and albums open their detail screens; tracks play directly.
            "artist" -> startActivity(PlexArtistDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey))
            "album" -> startActivity(PlexAlbumDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey))
            "track" -> playItem(item, restart = false)
            "collection" -> startActivity(
                PlexCollectionDetailActivity.intent(this, serverUrl, accessToken, item.ratingKey, item.title)
            )
            else -> Toast.makeText(this, "Browsing this title isn't supported yet.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Fetches the playback info for an item and opens it in the player. */
    private fun playItem(item: PlexMetadataDto, restart: Boolean) {
        // The spinner stays up through both fetches and is cleared on failure or just before the
        // player starts.
        setLoading(true)
        lifecycleScope.launch {
            // A failed playback lookup shows a toast, and getOrNull then ends the coroutine.
            val info = PlexRepository.fetchPlaybackInfo(serverUrl, item.ratingKey, accessToken)
                .onFailure {
                    setLoading(false)
                    Toast.makeText(
                        this@PlexHomeActivity,
                        it.message ?: "Couldn't play this title.",
                        Toast.LENGTH_LONG
                    ).show()
                }.getOrNull() ?: return@launch

            val isEpisode = item.type == "episode"
            // For an episode, the parent (season) item carries the season number.
            val seasonKey = item.parentRatingKey
            // Episodes cost one extra metadata request to read the season number from the parent
            // item; a failure leaves it null, later sent as -1.
            val seasonIndex = if (isEpisode && seasonKey != null) {
                PlexRepository.fetchMetadataItem(serverUrl, seasonKey, accessToken)
                    .getOrNull()?.index
            } else null
            setLoading(false)

            // Episodes get a composed show/season/episode label; everything else uses the title
            // from the playback info.
            val label = if (isEpisode) {
                formatEpisodeLabel(item.grandparentTitle, seasonIndex, item.index, item.title)
            } else info.title
            // "Restart from Beginning" starts at 0 instead of the resume point.
            val resume = if (restart) 0L else info.resumePositionMs
            // Cleared before the player opens, so this launch does not reuse an earlier queue.
            PlayerChannelQueue.clear()
            // Intro, credits, episode and season values the server did not supply are passed as
            // -1, so the player can tell them apart from real positions.
            startActivity(
                Intent(this@PlexHomeActivity, PlayerActivity::class.java)
                    .putExtra("url", info.streamUrl)
                    .putExtra("name", label)
                    .putExtra("vod_key", "plex_${item.ratingKey}")
                    .putExtra("resume_position", resume)
                    .putExtra("plex_server_url", serverUrl)
                    .putExtra("plex_token", accessToken)
                    .putExtra("plex_rating_key", item.ratingKey)
                    .putExtra("plex_intro_start", info.introStartMs ?: -1L)
                    .putExtra("plex_intro_end", info.introEndMs ?: -1L)
                    .putExtra("plex_credits_start", info.creditsStartMs ?: -1L)
                    .putExtra("plex_credits_end", info.creditsEndMs ?: -1L)
                    .putExtra("plex_season_key", info.seasonRatingKey)
                    .putExtra("plex_episode_index", info.episodeIndex ?: -1)
                    .putExtra("plex_season_number", seasonIndex ?: -1)
            )
        }
    }

    /** Long-press on a Continue Watching item: "Restart from Beginning" or "Remove from Continue Watching". */
    private fun showContinueWatchingActions(item: PlexMetadataDto) {
        // Episodes are titled by their show name in the dialog header.
        val title = (if (item.type == "episode") item.grandparentTitle else null) ?: item.title
        val labels = arrayOf("Restart from Beginning", "Remove from Continue Watching")
        showThemedListDialog(title, labels) { which ->
            when (which) {
                // Index 0 plays from position 0; index 1 removes the title from the row.
                0 -> playItem(item, restart = true)
                1 -> removeFromContinueWatching(item)
            }
        }
    }

    /** Long-press on a title: a one-row dialog to mark it watched or unwatched. */
    private fun showWatchedToggleDialog(item: PlexMetadataDto) {
        val title = (if (item.type == "episode") item.grandparentTitle else null) ?: item.title
        // A null viewCount counts as unwatched, so the dialog offers "Mark as Watched".
        val isWatched = (item.viewCount ?: 0) > 0
        val labels = arrayOf(if (isWatched) "Mark as Unwatched" else "Mark as Watched")
        // The dialog has one entry, so the tapped index is ignored.
        showThemedListDialog(title, labels) { _ ->
            toggleWatched(item, markWatched = !isWatched)
        }
    }

    /** Marks the item watched or unwatched on the server and updates the loaded grid. */
    private fun toggleWatched(item: PlexMetadataDto, markWatched: Boolean) {
        lifecycleScope.launch {
            // Whichever call runs, its Result feeds the onSuccess and onFailure chain below.
            if (markWatched) {
                PlexRepository.markWatched(serverUrl, item.ratingKey, accessToken)
            } else {
                PlexRepository.markUnwatched(serverUrl, item.ratingKey, accessToken)
            }.onSuccess {
                val watchedCount = if (markWatched) 1 else 0
                // The loaded list is patched locally instead of refetched, with viewCount set to 1
                // or 0.
                gridFullItems = gridFullItems.map {
                    if (it.ratingKey == item.ratingKey) it.copy(viewCount = watchedCount) else it
                }
                // Only a library grid is refreshed; Home rows keep their old state until the next
                // reload.
                if (selectedKey != null) applyGridFilter(currentQuery, selectedLetter)
            }.onFailure {
                // Cancellation is rethrown so a destroyed activity does not try to show a toast.
                if (it is CancellationException) throw it
                Toast.makeText(this@PlexHomeActivity, it.message ?: "Couldn't update watched state.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun removeFromContinueWatching(item: PlexMetadataDto) {
        lifecycleScope.launch {
            // Both calls always run, one after the other; the second does not depend on the first
            // succeeding.
            val removed = PlexRepository.removeFromContinueWatching(serverUrl, item.ratingKey, accessToken)
            // Also mark it unwatched; only a failure of both calls is reported.
            val unwatched = PlexRepository.markUnwatched(serverUrl, item.ratingKey, accessToken)
            // An error shows only if both calls failed, using the first call's message when it has
            // one.
            if (removed.isFailure && unwatched.isFailure) {
                Toast.makeText(
                    this@PlexHomeActivity,
                    removed.exceptionOrNull()?.message ?: "Couldn't remove this title.",
                    Toast.LENGTH_SHORT
                ).show()
                // After a failure the Home rows are not reloaded.
                return@launch
            }
            // Refresh the Home rows if they're showing.
            if (selectedKey == null) loadHomeContent()
        }
    }

    /**
     * Only toggles the indicator; the content views are left as they are.
     */
    private fun setLoading(loading: Boolean) {
        binding.loading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun showRowsView() {
        binding.sectionsScroll.visibility = View.VISIBLE
        binding.gridArea.visibility = View.GONE
        // The per-library search button is always hidden in the rows area, including library genre
        // and empty views.
        binding.searchButton.visibility = View.GONE
        // The home-level search box shows only on the all-libraries rows view.
        homeSearchBar?.visibility = if (selectedKey == null) View.VISIBLE else View.GONE
    }

    private fun showGridView() {
        binding.sectionsScroll.visibility = View.GONE
        binding.gridArea.visibility = View.VISIBLE
        // The search button is per-library only.
        binding.searchButton.visibility = if (selectedKey != null) View.VISIBLE else View.GONE
        homeSearchBar?.visibility = if (selectedKey == null) View.VISIBLE else View.GONE
    }

    /**
     * Home-level type-to-search box (shown only on the all-libraries rows view, where the
     * per-library search button is hidden). Searches as you type; a blank query clears the search.
     */
    private fun installHomeSearchBar() {
        // Guarded, so calling it again never adds a second box.
        if (homeSearchBar != null) return
        val density = resources.displayMetrics.density
        val hPad = (16 * density).toInt()
        val vPad = (12 * density).toInt()
        val input = EditText(this).apply {
            hint = "🔍   Search all libraries"
            setHintTextColor(themeColor(R.attr.tTextSecondary))
            textSize = 16f
            setTextColor(themeColor(R.attr.tTextPrimary))
            gravity = Gravity.CENTER_VERTICAL
            setPadding(hPad, vPad, hPad, vPad)
            setSingleLine(true)
            maxLines = 1
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setBackgroundResource(R.drawable.input_field_background)
            // Starts hidden; selectLibrary, showRowsView and showGridView show it only on Home.
            visibility = View.GONE
        }
        // A blank box clears the search and reloads Home; any other text runs the all-libraries
        // search.
        val fire = Runnable {
            val query = input.text?.toString()?.trim().orEmpty()
            if (query.isBlank()) clearSearch() else runSearch(query)
        }
        input.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                input.removeCallbacks(fire)
                // Each edit cancels the pending run and reschedules it 300ms later, so quickly
                // typing "abc" sends one search for "abc", not three.
                input.postDelayed(fire, 300)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The keyboard's search key runs at once and drops any pending delayed run, so the
                // query is not sent twice.
                input.removeCallbacks(fire)
                fire.run()
                true
            } else false
        }
        // Insert just above the rows ScrollView inside its parent column.
        (binding.sectionsScroll.parent as? LinearLayout)?.let { parent ->
            parent.addView(
                input,
                0,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(hPad, (4 * density).toInt(), hPad, (10 * density).toInt()) }
            )
        }
        // Recorded even if the parent is not a LinearLayout, in which case the box is never
        // attached and toggling its visibility has no effect.
        homeSearchBar = input
    }

    private fun showEmpty(message: String) {
        // Sets the text before showing it, so an old message never flashes.
        binding.emptyState.text = message
        binding.emptyState.visibility = View.VISIBLE
    }

    /**
     * Extra and state keys are private, so callers build the launch intent only through intent().
     */
    companion object {
        private const val EXTRA_SERVER_URL = "server_url"
        private const val EXTRA_ACCESS_TOKEN = "access_token"
        private const val EXTRA_SERVER_NAME = "server_name"
        private const val EXTRA_SERVER_ID = "server_id"
        private const val EXTRA_CONNECTIONS = "server_connections"
        private const val STATE_SELECTED_KEY = "state_selected_key"
        private const val STATE_LIBRARY_MODE = "state_library_mode"
        private const val STATE_SEARCH_QUERY = "state_search_query"

        // Menu group/item ids for the options menu (see showPlexOptionsMenu).
        private const val GROUP_SERVERS = 1
        private const val GROUP_ACTIONS = 2
        private const val GROUP_OPTIONS = 3
        /**
         * Server ids start at 100, above the action ids 10 to 13, so the click handler can tell
         * them apart.
         */
        private const val ID_SERVER_BASE = 100
        private const val ID_ADD_SERVER = 10
        private const val ID_AUTO_CONNECT = 11
        private const val ID_ALL_SERVERS = 12
        private const val ID_HIDE_COLLECTIONS = 13

        /**
         * The connection list is copied into an ArrayList because putStringArrayListExtra only
         * accepts that type.
         */
        fun intent(context: Context, profile: MediaServerProfile): Intent =
            Intent(context, PlexHomeActivity::class.java)
                .putExtra(EXTRA_SERVER_URL, profile.serverUrl)
                .putExtra(EXTRA_ACCESS_TOKEN, profile.accessToken)
                .putExtra(EXTRA_SERVER_NAME, profile.name)
                .putExtra(EXTRA_SERVER_ID, profile.id)
                .putStringArrayListExtra(EXTRA_CONNECTIONS, ArrayList(profile.connections))
    }
}
