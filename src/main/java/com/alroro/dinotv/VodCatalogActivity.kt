/*
 * Shows a provider's movie or TV show catalog as a poster grid that can be narrowed by category
 * and by search text. The load path first tries VodCatalogCache under a per-profile, per-mode key;
 * otherwise it fetches the categories, loads the first category's items, sorts them newest first
 * and stores them in allItems. applyFilter then narrows allItems into the adapter, while the show*
 * helpers switch between the grid and the status panel. categories, allItems, selectedCategory,
 * search and allCapped are shared by these steps, and the cache is written after each successful
 * load and on stop. The cache is cleared by retry, by a language change and under memory pressure.
 */
package com.alroro.dinotv

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.alroro.dinotv.databinding.ActivityVodCatalogBinding

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodCatalogActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_SERIES = "series"

        /**
         * The formats are tried in this order and the first one that parses wins, so the order
         * decides the result for text that more than one pattern accepts.
         */
        private val DATE_FORMATS = arrayOf("yyyy-MM-dd", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy", "yyyy")

        // SimpleDateFormat is not thread-safe, so each thread gets its own strict parsers.
        private val dateParsers = object : ThreadLocal<List<SimpleDateFormat>>() {
            override fun initialValue(): List<SimpleDateFormat> =
                DATE_FORMATS.map { SimpleDateFormat(it, Locale.US).apply { isLenient = false } }
        }

        /**
         * Builds the intent that opens this screen in movie mode (false) or TV show mode (true).
         */
        fun intent(context: Context, series: Boolean): Intent =
            Intent(context, VodCatalogActivity::class.java).putExtra(EXTRA_SERIES, series)
    }

    private lateinit var binding: ActivityVodCatalogBinding
    private lateinit var adapter: VodAdapter
    private var series = false
    private var categories: List<VodCategory> = emptyList()
    /**
     * Holds the full, newest-first item list for the selected category; search filtering never
     * changes it and only narrows what the adapter receives.
     */
    private var allItems: List<VodDisplayItem> = emptyList()
    /**
     * "__all__" is the marker for every category combined; any other value is a provider
     * category_id.
     */
    private var selectedCategory = "__all__"
    private var search = ""
    /**
     * Set only when the combined "__all__" load stopped at the item cap; applyFilter uses it to
     * append a note to the count.
     */
    private var allCapped = false
    /**
     * Holds the current item load so that a newer category choice can cancel it before it
     * overwrites allItems.
     */
    private var itemsJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); ThemeManager.apply(this)
        binding = ActivityVodCatalogBinding.inflate(layoutInflater); setContentView(binding.root)
        series = intent.getBooleanExtra(EXTRA_SERIES, false)
        configureHeader(); adapter = VodAdapter(::openItem)
        binding.grid.layoutManager = GridLayoutManager(this, 3); binding.grid.adapter = adapter
        // With no item animator, resubmitting a filtered list redraws the grid without change
        // animations.
        binding.grid.itemAnimator = null
        applyGridMetrics()
        binding.liveTv.setOnClickListener { DeviceProfile.launchCorrectGuide(this) }
        binding.movies.setOnClickListener { switchMode(false) }; binding.shows.setOnClickListener { switchMode(true) }
        // Retry clears the whole catalog cache first, so load() cannot just restore a cached view
        // and must fetch again.
        binding.retry.setOnClickListener { VodCatalogCache.clear(); load() }
        setupLanguageButton()
        // Every keystroke re-filters the items already loaded and does not start a network load.
        binding.search.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { search = s?.toString().orEmpty(); applyFilter() }; override fun afterTextChanged(s: Editable?) = Unit })
        load()
    }

    private fun configureHeader() {
        binding.title.text = if (series) "TV Shows" else "Movies"
        binding.subtitle.text = if (series) "Browse seasons and episodes from your provider" else "Browse movies from your provider"
        binding.search.hint = if (series) "Search TV shows" else "Search movies"
        binding.movies.isEnabled = series; binding.shows.isEnabled = !series
    }

    /** Picks the column count from the screen width (3 to 8 columns) and
     *  sizes posters to a 2:3 aspect ratio of the column width. */
    private fun applyGridMetrics() {
        val widthDp = resources.configuration.screenWidthDp
        // For example, 400dp gives 3 columns (400 / 118 = 3), 600dp gives 5, and 960dp gives 8;
        // narrower or wider screens are held to 3 and 8.
        val columns = (widthDp / 118).coerceIn(3, 8)
        val dm = resources.displayMetrics
        val gutterPx = (12 * dm.density).toInt()
        val columnWidthPx = (dm.widthPixels / columns) - gutterPx
        // Example: 1080px wide at density 2.625 with 3 columns gives a 31px gutter, a column width
        // of 360 - 31 = 329px and a poster height of 493px, which is above the 236px floor.
        val posterHeight = (columnWidthPx * 1.5f).toInt().coerceAtLeast((90 * dm.density).toInt())
        (binding.grid.layoutManager as? GridLayoutManager)?.spanCount = columns
        adapter.setPosterHeight(posterHeight)
        binding.grid.requestLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes columns and poster height after rotation or resize, since this activity
        // handles the configuration change itself and is not recreated.
        applyGridMetrics()
    }

    private fun switchMode(toSeries: Boolean) {
        if (toSeries == series) return
        // Swaps to the other mode by starting a fresh instance of this activity and finishing this
        // one, so every field starts empty for the new mode.
        startActivity(intent(this, toSeries).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish()
    }

    /**
     * The key joins the active profile id, or the session type when that id is blank, with
     * "|shows" or "|movies", so each profile and mode keeps its own cached catalog.
     */
    private fun vodScope(): String = "${ProviderProfileStore.activeId(this).trim().ifBlank { Session.type(this) }}${if (series) "|shows" else "|movies"}"

    private fun load() {
        // On a cache hit the saved categories, selection, items and cap flag are restored and the
        // method returns before any network request.
        VodCatalogCache.get(vodScope())?.let {
            categories = it.categories; selectedCategory = it.selectedCategory; allItems = it.items
            allCapped = it.capped; setupCategories(); applyFilter(); if (allItems.isEmpty()) showEmpty() else showContent(); return
        }
        showLoading()
        lifecycleScope.launch {
            // A fresh load selects the first category rather than "__all__"; with no categories it
            // falls back to "__all__", which loadAllCapped handles by fetching the whole catalog
            // in one call.
            try { categories = VodRepository.categories(this@VodCatalogActivity, series); selectedCategory = categories.firstOrNull()?.category_id ?: "__all__"; setupCategories(); loadItems(selectedCategory) }
            catch (e: Exception) { showError(e.friendlyError()) }
        }
    }

    private suspend fun sortedByNewest(items: List<VodDisplayItem>): List<VodDisplayItem> = withContext(Dispatchers.Default) {
        // Each item's sort value is computed once before sorting, so the date parsing is not
        // repeated on every comparison. Items are ordered by that value descending, then by
        // lowercase name; items with value 0 sort after every dated item.
        items.map { it to newestSortValue(it) }.sortedWith(compareByDescending<Pair<VodDisplayItem, Long>> { it.second }.thenBy { it.first.name.lowercase(Locale.ROOT) }).map { it.first }
    }

    private fun loadItems(categoryId: String) {
        // Cancelling the previous job keeps a slower, older request from replacing the items of a
        // category chosen later.
        itemsJob?.cancel()
        showLoading(); itemsJob = lifecycleScope.launch {
            try {
                // The cap flag is reset before each load, so only a combined load that actually
                // hit the cap marks the result as capped.
                allCapped = false
                allItems = if (categoryId == "__all__") loadAllCapped() else sortedByNewest(VodRepository.catalog(this@VodCatalogActivity, series, categoryId))
                applyFilter(); if (allItems.isEmpty()) showEmpty() else showContent()
                cacheCurrentView()
            } catch (e: Exception) { if (e is CancellationException) throw e; showError(e.friendlyError()) }
        }
    }

    // Collects the catalog category by category and stops once 6,000 items
    // are reached, marking the result as capped.
    private suspend fun loadAllCapped(): List<VodDisplayItem> {
        val combined = ArrayList<VodDisplayItem>()
        if (categories.isEmpty()) {
            combined += VodRepository.catalog(this, series, null)
        } else {
            for (category in categories) {
                combined += VodRepository.catalog(this, series, category.category_id)
                // The cap is checked only after a whole category has been added, so the result can
                // exceed 6,000; for example 5,900 items plus a 400-item category keeps all 6,300.
                if (combined.size >= 6_000) { allCapped = true; break }
            }
        }
        return sortedByNewest(combined)
    }

    /**
     * Returns a number that is larger for newer items: the provider's added timestamp when it is
     * positive, otherwise the release date in epoch seconds, otherwise 0.
     */
    private fun newestSortValue(item: VodDisplayItem): Long {
        if (item.addedTimestamp > 0) return item.addedTimestamp
        val text = item.releaseDate.trim().ifBlank { return 0L }
        // A parse failure from one pattern is caught and the next pattern is tried; the
        // millisecond result is divided by 1000 so that it matches the seconds of addedTimestamp.
        dateParsers.get().orEmpty().forEach { parser -> runCatching { parser.parse(text)?.time }.getOrNull()?.let { return it / 1000L } }
        // Reached only when no pattern parses: the first four characters are read as a number and
        // multiplied by the seconds in 365 days, and anything non-numeric gives 0.
        return text.take(4).toLongOrNull()?.times(31_536_000L) ?: 0L
    }

    private fun setupCategories() { setupCategoryButton(binding.categoryButton) }

    private fun setupCategoryButton(btn: android.widget.Button) {
        // With no categories there is nothing to choose from, so the button is hidden and only the
        // combined view is shown.
        if (categories.isEmpty()) { btn.visibility = View.GONE; return }
        btn.visibility = View.VISIBLE
        btn.setOnClickListener { showCategoryMenu() }
        updateCategoryButton()
    }

    private fun updateCategoryButton() {
        val btn = binding.categoryButton ?: return
        val label = when {
            selectedCategory == "__all__" -> "All ${if (series) "Shows" else "Movies"}"
            else -> categories.firstOrNull { it.category_id == selectedCategory }?.category_name ?: "All ${if (series) "Shows" else "Movies"}"
        }
        btn.text = "$label  ▾"
    }

    private fun showCategoryMenu() {
        val labels = listOf("All ${if (series) "Shows" else "Movies"}") + categories.map { it.category_name }
        val ids = listOf("__all__") + categories.map { it.category_id }
        // An id missing from the list checks the "All" entry, at index 0, instead of leaving
        // nothing checked.
        val checked = ids.indexOf(selectedCategory).coerceAtLeast(0)
        AlertDialog.Builder(
            ContextThemeWrapper(this, R.style.Theme_DinoTV_Dialog)
        )
            .setTitle("Categories")
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val id = ids[which]
                dialog.dismiss()
                if (id == selectedCategory) return@setSingleChoiceItems
                selectedCategory = id
                // Changing category clears the search text, which also fires the text watcher
                // once, and then starts a new load for the chosen id.
                search = ""; binding.search.setText(""); updateCategoryButton(); loadItems(id)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setupCategorySpinner() {
        val spinner = binding.category ?: return
        val labels = listOf("All ${if (series) "Shows" else "Movies"}") + categories.map { it.category_name }
        spinner.adapter = ArrayAdapter(this, R.layout.spinner_item_source, labels)
            .apply { setDropDownViewResource(R.layout.spinner_dropdown_item_source) }
        spinner.visibility = View.VISIBLE
        // The selection is restored before the listener is attached, so
        // restoring it does not start another load.
        val selectionIndex = if (selectedCategory == "__all__") 0 else {
            val restored = categories.indexOfFirst { it.category_id == selectedCategory }
            // An id that cannot be found selects position 1, the first real category, unless there
            // are no categories.
            if (restored >= 0) restored + 1 else if (categories.isEmpty()) 0 else 1
        }
        spinner.setSelection(selectionIndex, false)
        spinner.post { spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner position 0 is "All" and position n maps to categories[n - 1].
                val newCategory = if (position == 0) "__all__" else categories[position - 1].category_id
                if (newCategory == selectedCategory) return
                selectedCategory = newCategory
                search = ""; binding.search.setText(""); loadItems(newCategory)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        } }
    }

    private fun applyFilter() {
        val q = search.trim()
        // A blank query keeps every item; otherwise an item matches when its name or its subtitle
        // contains the query, ignoring case.
        val filtered = allItems.filter { item -> q.isBlank() || item.name.contains(q, ignoreCase = true) || item.subtitle.contains(q, ignoreCase = true) }
        adapter.submit(filtered)
        // Example: 6,300 capped items with no search show "6300 movies (first 6,000 — choose a
        // category to see more)"; a specific category never shows the note.
        binding.count.text = "${filtered.size} ${if (series) "shows" else "movies"}" + if (allCapped && selectedCategory == "__all__") " (first 6,000 — choose a category to see more)" else ""
        // The "No matches" panel is used only when items exist but the search hides them all; an
        // empty catalog is left to showEmpty.
        if (allItems.isNotEmpty()) { binding.statePanel.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE; if (filtered.isEmpty()) { binding.loading.visibility = View.GONE; binding.messageTitle.text = "No matches found"; binding.message.text = "Try another search or choose a different category."; binding.retry.visibility = View.GONE } }
    }

    private fun showLoading() { binding.grid.visibility = View.INVISIBLE; binding.statePanel.visibility = View.VISIBLE; binding.loading.visibility = View.VISIBLE; binding.messageTitle.text = "Loading ${if (series) "TV shows" else "movies"}…"; binding.message.text = "Please wait while Dino IPTV Player loads your provider's catalog."; binding.retry.visibility = View.GONE; binding.count.text = "" }
    private fun showContent() { binding.loading.visibility = View.GONE; binding.statePanel.visibility = View.GONE; binding.grid.visibility = View.VISIBLE }
    private fun showEmpty() { binding.grid.visibility = View.INVISIBLE; binding.statePanel.visibility = View.VISIBLE; binding.loading.visibility = View.GONE; binding.messageTitle.text = "No ${if (series) "TV shows" else "movies"} available"; binding.message.text = "This provider did not return a VOD catalog for this account. Live TV can still be used normally."; binding.retry.visibility = View.VISIBLE; binding.count.text = "0 ${if (series) "shows" else "movies"}" }
    private fun showError(detail: String) { binding.grid.visibility = View.INVISIBLE; binding.statePanel.visibility = View.VISIBLE; binding.loading.visibility = View.GONE; binding.messageTitle.text = "Unable to load ${if (series) "TV shows" else "movies"}"; binding.message.text = detail; binding.retry.visibility = View.VISIBLE; binding.count.text = "" }

    /**
     * Maps an exception message to a user-facing sentence by matching substrings in a fixed order,
     * so a message that contains both "Json" and "401" gets the format text; a blank message gets
     * the generic fallback.
     */
    private fun Throwable.friendlyError(): String {
        val original = message.orEmpty()
        return when {
            // JSON parsing errors mean the response format was not understood.
            original.contains("BEGIN_ARRAY", ignoreCase = true) || original.contains("Json", ignoreCase = true) ->
                "This provider returned its VOD catalog in a non-standard format. Dino IPTV Player could not read this response."
            original.contains("401") || original.contains("403") -> "The provider rejected the VOD request. Check the account or ask the provider whether VOD is enabled."
            original.contains("timeout", ignoreCase = true) -> "The provider took too long to respond. Check the connection and try again."
            original.contains("Unable to resolve host", ignoreCase = true) -> "Dino IPTV Player could not reach the provider server. Check the server address and network connection."
            else -> original.ifBlank { "The provider's VOD catalog could not be loaded. Live TV is not affected." }
        }
    }

    private fun cacheCurrentView() {
        // Empty results are never saved, so an empty category or an empty catalog is fetched again
        // on the next load.
        if (allItems.isNotEmpty()) VodCatalogCache.save(vodScope(), categories, selectedCategory, allItems, allCapped)
    }

    // Caches the current catalog when the screen stops so it can be shown
    // again without reloading; the cache is dropped when memory runs low.
    override fun onStop() { super.onStop(); cacheCurrentView() }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The cache is only dropped at TRIM_MEMORY_RUNNING_CRITICAL or at TRIM_MEMORY_MODERATE and
        // above; milder trim levels, including UI hidden and background, keep it.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) VodCatalogCache.clear()
    }

    // ── Language ─────────────────────────────────────────────────────────────

    private var langButton: Button? = null
    private fun setupLanguageButton() {
        // A button from the layout is used when present; otherwise one is created in code, and if
        // that is not possible langButton stays null and the later calls do nothing.
        langButton = binding.languageButton ?: injectLanguageButton()
        langButton?.setOnClickListener { showLanguageDialog() }
        updateLanguageButton()
    }

    // Adds a language button in front of the search field when the layout
    // does not provide one.
    private fun injectLanguageButton(): Button? {
        // The search field's parent is treated as the row that receives the button; without a
        // ViewGroup parent no button is added.
        val row = binding.search.parent as? android.view.ViewGroup ?: return null
        val density = resources.displayMetrics.density
        val btn = Button(this).apply {
            isAllCaps = false; text = "🌐"; minWidth = 0; minimumWidth = 0
            val pad = (14 * density).toInt()
            setPadding(pad, 0, pad, 0)
        }
        val lp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            (50 * density).toInt()
        ).apply { marginEnd = (8 * density).toInt() }
        // Inserting at the search field's own index places the button directly in front of it.
        row.addView(btn, row.indexOfChild(binding.search).coerceAtLeast(0), lp)
        return btn
    }

    private fun updateLanguageButton() {
        val key = VodLanguagePrefs.preferredKey(this)
            .ifBlank { VodLanguagePrefs.effectiveLang(this).key }
        langButton?.text = "🌐 ${key.uppercase()}"
    }

    private fun showLanguageDialog() {
        val themedContext = ContextThemeWrapper(this, R.style.Theme_DinoTV_Dialog)
        val pad = (16 * resources.displayMetrics.density).toInt()
        val content = android.widget.LinearLayout(themedContext).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad * 2, pad, pad * 2, 0)
        }
        val hideOthersCheckBox = CheckBox(themedContext).apply {
            text = "Hide titles not in this language"; isChecked = VodLanguagePrefs.hideOthers(this@VodCatalogActivity)
        }
        content.addView(hideOthersCheckBox)

        content.addView(TextView(themedContext).apply {
            text = "Preferred language"
            setPadding(0, pad, 0, pad / 2); textSize = 13f
        })
        // Index 0 is the automatic choice, stored as an empty key; each later index i holds
        // LANGUAGES[i - 1].
        val keys = listOf("") + VodLanguagePrefs.LANGUAGES.map { it.key }
        val labels = listOf("Automatic (device language)") + VodLanguagePrefs.LANGUAGES.map { it.display }
        var current = VodLanguagePrefs.preferredKey(this)
        val group = RadioGroup(themedContext)
        keys.forEachIndexed { i, _ ->
            group.addView(RadioButton(themedContext).apply {
                // Radio ids are index + 1, so Apply recovers the index by subtracting 1; for
                // example the third button (id 3) stores LANGUAGES[1].key.
                id = i + 1; text = labels[i]; isChecked = keys[i] == current
            })
        }
        // When the stored key matches no entry, the automatic option (id 1) is checked.
        if (group.checkedRadioButtonId == -1) group.check(1)
        content.addView(group)

        val scroll = ScrollView(themedContext).apply { addView(content) }
        AlertDialog.Builder(themedContext)
            .setTitle("Language").setView(scroll)
            .setPositiveButton("Apply") { _, _ ->
                val index = (group.checkedRadioButtonId - 1).coerceIn(0, keys.lastIndex)
                VodLanguagePrefs.setPreferredKey(this, keys[index])
                VodLanguagePrefs.setHideOthers(this, hideOthersCheckBox.isChecked)
                // Language settings change which titles are shown, so both the VOD cache and the
                // global search data are cleared before reloading.
                VodCatalogCache.clear(); GlobalSearchRepository.invalidate()
                updateLanguageButton(); load()
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun openItem(item: VodDisplayItem) {
        // Series open a details screen with their id, name and cover, while movies start playback
        // directly.
        if (item.isSeries) {
            startActivity(
                Intent(this, SeriesDetailsActivity::class.java)
                    .putExtra("series_id", item.id)
                    .putExtra("series_name", item.name)
                    .putExtra("series_cover", item.image)
            )
        } else {
            // For example, id 42 gives "movie_42"; the same key is passed to the player and used
            // to look up the saved resume position.
            val vodKey = "movie_${item.id}"
            // The channel queue is cleared before a movie starts so that the player has no
            // live-channel list to step through.
            PlayerChannelQueue.clear()
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("url", VodRepository.movieUrl(this, item.id, item.extension))
                    .putExtra("name", item.name)
                    .putExtra("vod_key", vodKey)
                    .putExtra("resume_position", VodProgressStore.position(this, vodKey))
            )
        }
    }
}
