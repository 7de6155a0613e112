/*
 * Tests global search against a local XtreamStubServer under Robolectric, with an Xtream profile
 * for that server made active before each test. The UI test seeds favorites, recents and history,
 * types queries into GlobalSearchActivity, and reads the rows from its adapter while it pumps the
 * main looper. The other two tests call GlobalSearchRepository directly inside runBlocking.
 */
package com.alroro.dinotv

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alroro.dinotv.stubs.XtreamStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class GlobalSearchTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val server = XtreamStubServer()
    /**
     * Stays 0 until provider() starts the server. base is a getter, so it uses whatever port was
     * assigned at that point.
     */
    private var port = 0
    private val base get() = "http://127.0.0.1:$port/"

    @Before fun provider() {
        // Runs before the server starts and the profile is activated, so each test's repository
        // loads begin from an invalidated state.
        GlobalSearchRepository.invalidate()
        // start(0) returns the port the server actually bound. Storing it makes base, and so the
        // profile URL, point at this server.
        port = server.start(0)
        // The profile is built with an empty id, and the value returned by addOrUpdate is the one
        // that gets activated.
        ProviderProfileStore.activate(app, ProviderProfileStore.addOrUpdate(app, ProviderProfile("", "Dino", "xtream", base, "dino", "roar123")))
    }

    @After fun stop() = server.stop()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls up to 15 s. Each round moves the main looper's clock forward 50 ms and sleeps 10
        // ms of real time so background work can land. check throws IllegalStateException("timed
        // out") once the deadline passes.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
    }

    @Test
    fun searchFiltersHistoryAndOpeningResults() {
        // Seeds channel 201 as a favorite, 101 as recent and one history entry before the activity
        // is built, so the first screen can show them.
        FavoritesStore.toggle(app, 201); RecentStore.add(app, 101); SearchHistoryStore.add(app, "old query")
        val a = Robolectric.buildActivity(GlobalSearchActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.results)
        // Renders each row as "KIND title", so one channel can appear twice with different kinds,
        // e.g. "LIVE Raptor Sports" and "FAVORITE Raptor Sports".
        fun shown() = (list.adapter as GlobalSearchAdapter).currentList.map { "${it.kind} ${it.title}" }
        fun search(q: String) = a.findViewById<EditText>(R.id.query).setText(q)
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        // History is only asserted once the loading view is gone.
        waitFor { a.findViewById<View>(R.id.loading).visibility == View.GONE }
        assertEquals("•  old query", text(R.id.history))
        search("raptor sports")
        // Waits for the FAVORITE row before comparing. The set comparison leaves the order of the
        // four rows unchecked.
        waitFor { shown().any { it.startsWith("FAVORITE") } }
        assertEquals(setOf("LIVE Raptor Sports", "FAVORITE Raptor Sports", "PROGRAM Live: Tail Ball Final", "PROGRAM Sports Desk"), shown().toSet())
        a.findViewById<View>(R.id.filterFavorites).performClick()
        waitFor { shown() == listOf("FAVORITE Raptor Sports") }
        // Under the Live filter, the expected list still keeps the RECENT row for Dino News after
        // its LIVE row.
        a.findViewById<View>(R.id.filterLive).performClick(); search("dino news")
        waitFor { shown() == listOf("LIVE Dino News", "RECENT Dino News") }
        a.findViewById<View>(R.id.filterAll).performClick(); search("valley")
        waitFor { shown() == listOf("SERIES The Valley") }
        // The RecyclerView is measured and laid out by hand so a view holder exists for position
        // 0. Tapping the series row starts an activity carrying series_id 501.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920); list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(501, shadowOf(a).nextStartedActivity.getIntExtra("series_id", 0))
        search("fury claws")
        waitFor { shown() == listOf("MOVIE Claws of Fury") }
        list.layout(0, 0, 1080, 1920); list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The movie row's URL is base + movie/<user>/<password>/<id>.mp4, built from the profile's
        // credentials.
        assertEquals("${base}movie/dino/roar123/1001.mp4", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        search("zz top")
        waitFor { text(R.id.state) == "No results for “zz top”" }
        search("")
        // An empty query shows history newest first. The expected text holds only the three listed
        // queries and none of "raptor sports", "dino news" or "zz top".
        waitFor { text(R.id.history) == "•  fury claws\n•  valley\n•  old query" }
        a.findViewById<View>(R.id.clearHistory).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.historyPanel).visibility)
        assertEquals("Search Live TV, programs, movies and shows", text(R.id.state))
    }

    @Test
    fun channelsThatFailedToLoadAreFetchedAgainOnTheNextSearch() = runBlocking {
        // With the server down, the load yields no LIVE items rather than throwing.
        server.stop()
        assertEquals(emptyList<GlobalSearchItem>(), GlobalSearchRepository.load(app).filter { it.kind == SearchKind.LIVE })
        server.start(port)
        // The server is restarted on the same port. The second load returns 5 LIVE items, so the
        // earlier empty result was not kept.
        assertEquals(5, GlobalSearchRepository.load(app).count { it.kind == SearchKind.LIVE })
    }

    @Test
    fun remoteSearchNeedsEveryTokenInNameOrSubtitle() = runBlocking {
        // Nests runBlocking because it is called inside the test's own runBlocking body. Results
        // are reduced to stableId, such as "movie_1001".
        fun ids(q: String, series: Boolean = false) = runBlocking { GlobalSearchRepository.searchVod(app, q, series).map { it.stableId } }
        // Case and extra spaces are ignored: the tokens "fury" and "claws" both match movie 1001.
        assertEquals(listOf("movie_1001"), ids("  FURY   claws "))
        // Tokens can match the subtitle as well as the name.
        assertEquals(listOf("movie_1001"), ids("action 7.4"))
        // One unmatched token ("meteor") is enough to drop the movie.
        assertEquals(emptyList<String>(), ids("claws meteor"))
        assertEquals(listOf("series_501"), ids("valley drama", true))
        // After switching to an m3u profile, the remote VOD search returns nothing.
        ProviderProfileStore.activate(app, ProviderProfile("m", "List", "m3u", m3uUrl = "${base}get.php"))
        assertEquals(emptyList<String>(), ids("claws"))
    }
}
