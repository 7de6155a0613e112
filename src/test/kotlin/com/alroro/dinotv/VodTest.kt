/*
 * Runs the movie and show screens end to end against XtreamStubServer data, under a plain
 * Application. provider() clears the VOD and search caches, starts a server on a free port, then
 * saves and activates a profile for it, so each test's catalog comes from its own data. Catalogs
 * load off the main thread, so waitFor polls views while advancing the main looper. row() lays out
 * a RecyclerView at a fixed size so view holders exist to click. @After stops the server and
 * releases the shared player.
 */
package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alroro.dinotv.stubs.XtreamStubServer
import com.alroro.dinotv.stubs.loadStubData
import com.alroro.dinotv.stubs.jsonOf
import com.alroro.dinotv.stubs.stubGson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Movies, TV shows and the VOD language against the Xtream stand-in, set up as LoginActivity saves a provider. */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class VodTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private var server: XtreamStubServer? = null
    private var base = ""

    private fun provider(data: JsonObject = loadStubData("xtream.json")) {
        // Both caches are cleared before the new server is set, so loads go to this test's data
        // rather than an earlier one.
        VodCatalogCache.clear(); GlobalSearchRepository.invalidate()
        // start(0) returns the bound port. base ends in a slash, and the expected stream URLs
        // append "movie/…" or "series/…" directly to it.
        base = "http://127.0.0.1:${XtreamStubServer(data).also { server = it }.start(0)}/"
        // addOrUpdate returns the profile as stored, and that is the one activated.
        val saved = ProviderProfileStore.addOrUpdate(app, ProviderProfile("", "Dino", "xtream", base, "dino", "roar123"))
        ProviderProfileStore.activate(app, saved)
    }

    @After fun stop() { server?.stop(); PlayerSession.release() }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Fails after 15 seconds. idleFor moves the looper clock forward 50 ms each round, so
        // delayed tasks run, and the sleep gives loader threads time to finish.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.row(list: Int, i: Int): View = findViewById<RecyclerView>(list).run {
        // A RecyclerView creates holders only after measure and layout. An 8000 px height lays out
        // the rows these tests ask for, and the `!!` fails if the position isn't laid out.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000); findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun Activity.opened(): Intent = shadowOf(this).nextStartedActivity
    /**
     * Clicks entry i of the latest dialog's list; no row view is passed.
     */
    private fun pick(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.run { performItemClick(null, i, i.toLong()) }
    /**
     * Keeps xtream.json but replaces its movies array with the given items.
     */
    private fun movies(vararg m: JsonObject) = loadStubData("xtream.json").apply { add("movies", stubGson.toJsonTree(m)) }
    /**
     * Builds movies numbered by the range, all in one category, named "Film n", with an mp4
     * extension.
     */
    private fun movies(ids: IntRange, category: String) = ids.map { jsonOf("stream_id" to it, "name" to "Film $it", "category_id" to category, "container_extension" to "mp4") }

    @Test
    fun moviesFilterPickerAndPlayWithResume() {
        // Saved progress under "movie_1101" at 42,000 ms must come back as resume_position when
        // that movie is played.
        provider(); VodProgressStore.save(app, "movie_1101", 42_000, 0)
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide.findViewById<View>(R.id.menuMovies).performClick()
        val a = Robolectric.buildActivity(VodCatalogActivity::class.java, guide.opened()).setup().get()
        waitFor { a.text(R.id.count) == "2 movies" }
        a.findViewById<EditText>(R.id.search).setText("METEOR")
        // No waitFor follows the search text, so the count updates synchronously as the text
        // changes.
        assertEquals("1 movies", a.text(R.id.count))
        a.findViewById<EditText>(R.id.search).setText("nothing like it")
        assertEquals("No matches found", a.text(R.id.messageTitle))
        // Entry 2 of the category dialog is Documentary, as the button label then shows; picking
        // it starts a new load.
        a.findViewById<View>(R.id.categoryButton).performClick(); pick(2)
        waitFor { a.text(R.id.count) == "1 movies" }
        assertEquals("Documentary  ▾", a.text(R.id.categoryButton))
        a.row(R.id.grid, 0).performClick()
        val play = a.opened()
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The play URL is base, then "movie/", the user and password path, the stream id and its
        // container extension.
        assertEquals("${base}movie/dino/roar123/1101.mp4", play.getStringExtra("url"))
        assertEquals(42_000L, play.getLongExtra("resume_position", 0))
    }

    @Test
    fun allStopsAfterTheCategoryThatReaches6000() {
        provider(loadStubData("xtream.json").apply {
            // Three categories holding 3,500, 3,500 and 2 movies.
            add("vod_categories", stubGson.toJsonTree((1..3).map { mapOf("category_id" to "$it", "category_name" to "C$it") }))
            add("movies", stubGson.toJsonTree(movies(1..3500, "1") + movies(3501..7000, "2") + movies(7001..7002, "3")))
        })
        val a = Robolectric.buildActivity(VodCatalogActivity::class.java, VodCatalogActivity.intent(app, false)).setup().get()
        // The screen opens on the first category, with 3,500 movies.
        waitFor { a.text(R.id.count) == "3500 movies" }
        a.findViewById<View>(R.id.categoryButton).performClick(); pick(0)
        // Entry 0, "All", loads categories in order until the total reaches 6,000: 3,500 after C1,
        // then 7,000 after C2, so C3's two movies are never fetched.
        waitFor { a.text(R.id.count).startsWith("7000 movies") }
        assertEquals("7000 movies (first 6,000 — choose a category to see more)", a.text(R.id.count))
    }

    @Test
    fun languageDialogChangesWhichCopySurvives() {
        fun m(id: Int, name: String) = jsonOf("stream_id" to id, "name" to name, "category_id" to "10", "container_extension" to "mp4")
        // The EN and FR Heat copies collapse, so four items show as three movies with EN as the
        // default language.
        provider(movies(m(1, "EN | Heat"), m(2, "FR | Heat (1995)"), m(3, "DE | Alien"), m(4, "Up")))
        val a = Robolectric.buildActivity(VodCatalogActivity::class.java, VodCatalogActivity.intent(app, false)).setup().get()
        waitFor { a.text(R.id.count) == "3 movies" }
        assertEquals("🌐 EN", a.text(R.id.languageButton))
        a.findViewById<View>(R.id.languageButton).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // The dialog's views are found by walking its window: the French radio button and the
        // first CheckBox.
        all(d.window!!.decorView).first { it is RadioButton && it.text == "French" }.performClick()
        all(d.window!!.decorView).first { it is CheckBox && it !is RadioButton }.performClick()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.text(R.id.count) == "2 movies" }
        assertEquals("🌐 FR", a.text(R.id.languageButton))
        // Two rows remain: the FR Heat now wins its pair, untagged "Up" stays, and DE Alien is
        // gone.
        assertEquals(listOf("FR | Heat (1995)", "Up"), (0..1).map { a.row(R.id.grid, it).findViewById<TextView>(R.id.name).text.toString() })
    }

    @Test
    fun showOpensDetailsAndPlaysEpisodeWithResume() {
        // Saved progress under "series_501_50201" belongs to show 501, episode 50201, and must
        // carry into that episode's play intent.
        provider(); VodProgressStore.save(app, "series_501_50201", 30_000, 0)
        val a = Robolectric.buildActivity(VodCatalogActivity::class.java, VodCatalogActivity.intent(app, true)).setup().get()
        waitFor { a.text(R.id.count) == "1 shows" }
        a.row(R.id.grid, 0).performClick()
        val details = a.opened()
        assertEquals(501, details.getIntExtra("series_id", 0))
        // The cover URL passed to the details screen is built from base and the series id.
        assertEquals("${base}images/series/501.png", details.getStringExtra("series_cover"))
        val d = Robolectric.buildActivity(SeriesDetailsActivity::class.java, details).setup().get()
        waitFor { d.findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals("The Valley", d.text(R.id.title))
        assertEquals("Drama • 2020-10-02 • 8.1", d.text(R.id.meta))
        // Episodes are listed by season, then episode.
        assertEquals(listOf("S1 E1", "S1 E2", "S2 E1"), (0..2).map { d.row(R.id.episodes, it).findViewById<TextView>(R.id.number).text.toString() })
        d.row(R.id.episodes, 2).performClick()
        val play = d.opened()
        // Episode URLs use the series path and each episode's own extension, here mkv.
        assertEquals("${base}series/dino/roar123/50201.mkv", play.getStringExtra("url"))
        // The player title joins the show name and the episode label with a bullet.
        assertEquals("The Valley • S2 E1", play.getStringExtra("name"))
        assertEquals(30_000L, play.getLongExtra("resume_position", 0))
    }

    @Test
    fun seasonsSortNumericallyAndAnEmptyShowSaysSo() {
        provider(loadStubData("xtream.json").apply {
            val valley = getAsJsonArray("series")[0].asJsonObject
            // The seasons are renamed "10" and "2", so string order would put 10 first; the
            // expected list shows numeric order instead.
            valley.add("seasons", JsonObject().apply { add("10", valley["seasons"].asJsonObject["2"]); add("2", valley["seasons"].asJsonObject["1"]) })
            // The second show gets an empty seasons object, with no episodes at all.
            getAsJsonArray("series")[1].asJsonObject.add("seasons", JsonObject())
        })
        fun details(id: Int) = Robolectric.buildActivity(SeriesDetailsActivity::class.java, Intent(app, SeriesDetailsActivity::class.java).putExtra("series_id", id)).setup().get()
            .also { d -> waitFor { d.findViewById<View>(R.id.loading).visibility == View.GONE } }
        val d = details(501)
        assertEquals(listOf("S2 E1", "S2 E2", "S10 E1"), (0..2).map { d.row(R.id.episodes, it).findViewById<TextView>(R.id.number).text.toString() })
        // The empty-show message is the last line of the plot text, so only that line is compared.
        assertEquals("No episodes were returned by the provider.", details(601).text(R.id.plot).substringAfterLast("\n"))
    }
}
