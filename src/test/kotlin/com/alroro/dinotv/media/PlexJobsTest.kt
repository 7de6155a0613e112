/*
 * Exercises the Plex screens under Robolectric against stub Plex Media Server and plex.tv servers:
 * the server list, link-code sign-in, code expiry, unreachable servers, browsing, details,
 * playback extras, connection choice and watched state. Most tests share MediaStubs.pmsUrl with
 * one fixed server token. Tests that add data or inspect recorded reports start their own
 * PlexStubServer on a free port and stop it at the end. Profiles are stored through
 * MediaServerProfileStore before the home screen is launched. Checks read started intents through
 * next() or call PlexRepository directly inside runBlocking.
 */
package com.alroro.dinotv.media

import com.alroro.dinotv.*

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alroro.dinotv.stubs.PlexStubServer
import com.alroro.dinotv.stubs.jsonOf
import com.alroro.dinotv.stubs.loadStubData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PlexJobsTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val pms = MediaStubs.pmsUrl
    /**
     * The sign-in test expects the saved profile to carry this same token, so the stub must hand
     * it out for its server.
     */
    private val token = "plxsrv-d1n0-claw"
    /**
     * The url defaults to the shared stub; tests pass another one for a dead or private server.
     */
    private fun profile(url: String = pms) = MediaServerProfileStore.addOrUpdate(ctx, MediaServerProfile("", "plex", "Dino Plex", url, accessToken = token))
    private fun home(url: String = pms) = launch(PlexHomeActivity::class.java, PlexHomeActivity.intent(ctx, profile(url)))
    /**
     * Plex detail screens take the item as rating_key, beside the server and token extras.
     */
    private fun detail(cls: Class<out android.app.Activity>, key: String, url: String = pms) =
        launch(cls, Intent().putExtra("server_url", url).putExtra("access_token", token).putExtra("rating_key", key))
    /**
     * Only a RecyclerView can pass the wait, so this is for list ids only; any other view times
     * out.
     */
    private fun <T : View> android.app.Activity.loaded(id: Int): T = v<T>(id).also { v -> waitUntil("list $id") { (v as? RecyclerView)?.adapter != null } }

    @Test
    fun myMediaListsOpensAndRemovesServers() {
        val plex = profile()
        // A profile with no token still has to appear; the check looks for the text "Jellyfin",
        // not its name.
        MediaServerProfileStore.addOrUpdate(ctx, MediaServerProfile("", "jellyfin", "Dino Media", MediaStubs.jfUrl))
        val list = launch(MyMediaActivity::class.java)
        assertTrue(list.shows("Dino Plex") && list.shows("Jellyfin"))
        list.v<View>(R.id.addServer).performClick()
        assertEquals(AddMediaServerActivity::class.java.name, list.next()!!.component!!.className)
        // Child 2 is the Jellyfin row: once the positive button confirms the removal, only Dino
        // Plex is left.
        list.v<ViewGroup>(R.id.serverList).getChildAt(2).performLongClick()
        pressDialogButton(-1)
        assertEquals(listOf("Dino Plex"), MediaServerProfileStore.all(ctx).map { it.name })
        // With one profile left, My Media opens it directly and finishes.
        val auto = launch(MyMediaActivity::class.java)
        assertEquals(plex.id, auto.next()!!.getStringExtra("server_id"))
        assertTrue(auto.isFinishing)
    }

    @Test
    fun linkCodeSignsInAndSavesTheReachableServer() {
        val a = launch(AddMediaServerActivity::class.java)
        a.v<View>(R.id.openPlexLink).performClick()
        val link = a.next()!!.data.toString()
        // plexTvUrl ends in "/", so the link page is that base plus "link".
        assertEquals(MediaStubs.plexTvUrl + "link", link)
        a.v<View>(R.id.getCode).performClick()
        val code = a.v<TextView>(R.id.linkCode)
        // The code is ready once it shows four characters.
        waitUntil("code") { code.text.length == 4 }
        // The test opens the link page with the code itself, which the stub treats as the account
        // being linked.
        URL("$link?code=${code.text}").readText()
        // Longer steps give the screen's polling time to see the link.
        waitUntil("linked", stepMs = 500) { a.isFinishing }
        assertEquals("plxacct-d1n0-roar", PlexAccountStore.token(ctx))
        val p = MediaServerProfileStore.all(ctx).single()
        // The saved profile lists only the shared server among its connections.
        assertEquals(listOf("plex", "Dino Plex", pms, token, listOf(pms)), listOf(p.type, p.name, p.serverUrl, p.accessToken, p.connections))
    }

    @Test @Config(instrumentedPackages = ["com.alroro.dinotv"]) // the app's clock follows the looper's
    fun expiredCodeUnreachableServerAndLinkedAccount() {
        val a = launch(AddMediaServerActivity::class.java)
        a.v<View>(R.id.getCode).performClick()
        // With the app clock tied to the looper, 120 steps of 2000 ms allow up to 240 simulated
        // seconds for the code to expire.
        waitUntil("expiry", stepMs = 2000, steps = 120) { a.shows("expired before it was entered") }
        // Nothing listens on a port that was just freed, so connecting to it fails.
        val dead = "http://127.0.0.1:${deadPort()}"
        val h = home(dead)
        waitUntil("unreachable") { h.v<TextView>(R.id.emptyState).let { it.isShown && dead in it.text } }
        // The error names the server URL but must not show the token.
        assertFalse(token in h.v<TextView>(R.id.emptyState).text)
        PlexAccountStore.saveToken(ctx, "plxacct-d1n0-roar")
        val b = launch(AddMediaServerActivity::class.java)
        // With an account token stored, picking a server needs no code and adds the shared server.
        b.v<View>(R.id.plexPickServer).performClick()
        waitUntil("added from account") { b.isFinishing }
        assertEquals(pms, MediaServerProfileStore.all(ctx).last().serverUrl)
    }

    @Test
    fun browseHomeLibraryGenresCollectionsAndSearch() {
        val extra = loadStubData("plex.json").apply {
            // 420 movies in section 1 plus two others give the 422 that paging must reach.
            repeat(420) { getAsJsonArray("metadata").add(jsonOf("ratingKey" to "${7000 + it}", "section" to "1", "type" to "movie", "title" to "Zed %03d".format(it), "addedAt" to 1)) }
        }
        val big = PlexStubServer(extra)
        val h = home("http://127.0.0.1:${big.start(0)}")
        val rows = h.v<ViewGroup>(R.id.sectionsContainer)
        waitUntil("home") { h.shows("Recently Added in Music") }
        assertEquals(listOf("The Valley", "Meteor Run"), rows.row("Continue Watching").titles())
        assertEquals(listOf("The Valley"), rows.row("Recently Added in TV Shows").titles())
        rows.row("Recently Added in TV Shows").press(0)
        // Tapping the show hands its rating key to the detail screen.
        assertEquals("201", h.next()!!.getStringExtra("rating_key"))
        val sidebar = h.v<ViewGroup>(R.id.sidebar)
        assertEquals(listOf("Home", "Movies", "TV Shows", "Music"), sidebar.texts().map { it.substringAfter('\n') })
        sidebar.getChildAt(1).performClick()
        val grid = h.v<RecyclerView>(R.id.libraryGrid)
        waitUntil("all pages") { grid.adapter?.itemCount == 422 }
        assertEquals(listOf("Dino Action Pack", "The Walking Giants", "Zed 000"), grid.titles(3))
        // Child 4 is D, since child 0 comes before A.
        h.v<ViewGroup>(R.id.azSidebar).getChildAt(4).performClick()
        assertEquals(listOf("Dino Action Pack"), grid.titles())
        h.v<View>(R.id.modeCollections).performClick()
        waitUntil("collections") { grid.adapter?.itemCount == 1 }
        h.v<View>(R.id.modeGenres).performClick()
        waitUntil("genres") { h.shows("Science Fiction") }
        rows.getChildAt(0).performClick()
        waitUntil("genre items") { grid.isShown && grid.adapter?.itemCount == 2 }
        h.v<View>(R.id.searchButton).performClick()
        dialogEdit().setText("meteor"); pressDialogButton(-1)
        waitUntil("library search") { grid.adapter?.itemCount == 1 }
        sidebar.getChildAt(0).performClick()
        waitUntil("home again") { h.shows("Recently Added in Music") }
        (h.v<ViewGroup>(R.id.sectionsScroll).parent as ViewGroup).getChildAt(0).let { it as EditText }.setText("the")
        // Searching all libraries replaces the home rows with results grouped under type headings.
        waitUntil("search all") { h.shows("TV Shows") && !h.shows("Continue Watching") }
        assertEquals(listOf("The Walking Giants"), rows.row("Movies").titles())
        MediaServerProfileStore.addOrUpdate(ctx, MediaServerProfile("", "jellyfin", "Dino Media", MediaStubs.jfUrl))
        // The overflow menu names other stored servers; picking the Jellyfin one opens the Emby
        // home.
        h.v<View>(R.id.plexOverflow).performClick(); pickInMenu("Dino Media")
        assertEquals(EmbyHomeActivity::class.java.name, h.next()!!.component!!.className)
        h.v<View>(R.id.plexOverflow).performClick(); pickInMenu("All servers")
        assertTrue(h.next()!!.getBooleanExtra("show_list", false) && h.isFinishing)
        // Stops the private stub, which only this test uses.
        big.stop()
    }

    @Test
    fun detailsOfMovieShowCollectionArtist() {
        val m = detail(PlexMovieDetailActivity::class.java, "101")
        waitUntil("movie") { m.v<View>(R.id.trailerButton).isShown }
        assertEquals(listOf("Claws of Fury", "Directed by Sam Fossil", "2021   1hr 42min   PG-13", "🍅 74%   🍿 81%", "Action", "▶  Play"),
            listOf(R.id.title, R.id.director, R.id.meta, R.id.ratings, R.id.genres, R.id.playButton).map { m.v<TextView>(it).text.toString() })
        assertEquals(listOf("Rex Stone", "Ada Ptera"), m.v<RecyclerView>(R.id.castRow).titles())
        m.v<View>(R.id.trailerButton).performClick()
        // The trailer URL arrives asynchronously and must point at part 901.
        waitUntil("trailer") { m.next()?.let { "/library/parts/901/" in it.getStringExtra("url")!! } == true }
        val show = detail(PlexShowDetailActivity::class.java, "201")
        // The second season of show 201 opens with rating key 212.
        show.loaded<RecyclerView>(R.id.seasonsRow).press(1)
        assertEquals("212", show.next()!!.getStringExtra("rating_key"))
        val col = detail(PlexCollectionDetailActivity::class.java, "501")
        assertEquals(listOf("Claws of Fury", "Meteor Run"), col.loaded<RecyclerView>(R.id.childGrid).titles())
        val artist = detail(PlexArtistDetailActivity::class.java, "301")
        artist.loaded<RecyclerView>(R.id.albumsRow).press(0)
        // The album screen is launched with the artist screen's own intent.
        val album = launch(PlexAlbumDetailActivity::class.java, artist.next()!!)
        assertEquals(2, album.loaded<RecyclerView>(R.id.trackList).adapter!!.itemCount)
    }

    @Test
    fun playingAnEpisodeHandsThePartUrlTokenAndMarkersToThePlayer() {
        val s = detail(PlexSeasonDetailActivity::class.java, "211")
        s.loaded<RecyclerView>(R.id.episodeList).press(0)
        // The assertions run inside the wait, which ends once the player intent exists.
        waitUntil("player") { s.next()?.also { p ->
            assertEquals("$pms/library/parts/2111/1704844800/file.mp4?X-Plex-Token=$token", p.getStringExtra("url"))
            // Markers arrive in milliseconds under keys prefixed "plex_".
            assertEquals(listOf(60000L, 120000L, 2800000L, 2880000L), listOf("intro_start", "intro_end", "credits_start", "credits_end").map { p.getLongExtra("plex_$it", 0) })
            assertEquals(listOf(1, 1), listOf(p.getIntExtra("plex_season_number", 0), p.getIntExtra("plex_episode_index", 0)))
        } != null }
    }

    @Test
    fun markersGiveIntroAndCreditsWindowsOrNone() = runBlocking {
        val intro = PlexRepository.fetchPlaybackInfo(pms, "2112", token).getOrThrow()
        // This episode has only an intro marker, so the credits fields stay null.
        assertEquals(listOf(30000L, 90000L, null, null), listOf(intro.introStartMs, intro.introEndMs, intro.creditsStartMs, intro.creditsEndMs))
        val movie = PlexRepository.fetchPlaybackInfo(pms, "102", token).getOrThrow()
        // A movie has no markers and no season, but keeps its resume position.
        assertEquals(listOf(null, 3000000L, null), listOf(movie.introStartMs, movie.resumePositionMs, movie.seasonRatingKey))
    }

    @Test
    fun buildConnectionKeepsHttpsThenDirectThenLocalAndFallsBackToTheFirstListed() = runBlocking {
        val dead = "http://127.0.0.1:${deadPort()}"
        val alias = pms.replace("127.0.0.1", "localhost")
        // Builds a resource whose connections are exactly the given ones, in that order.
        fun res(vararg c: PlexConnectionDto) = PlexResourceDto(name = "S", accessToken = token, connections = c.toList())
        // The result lists local, then direct, then relay; the dead local one fails, so the direct
        // one is chosen.
        val a = PlexRepository.buildConnection(res(PlexConnectionDto(alias, relay = true), PlexConnectionDto(dead, local = true), PlexConnectionDto(pms)), "").getOrThrow()
        assertEquals(pms, a.serverUrl)
        assertEquals(listOf(dead, pms, alias), a.allConnections.map { it.uri })
        val https = "https://127.0.0.1:${deadPort()}"
        // With an https connection present, only https ones are kept; none answers, so serverUrl
        // falls back to the first kept one.
        val b = PlexRepository.buildConnection(res(PlexConnectionDto(pms, local = true), PlexConnectionDto(https)), "").getOrThrow()
        assertEquals(listOf(https, https), listOf(b.serverUrl) + b.allConnections.map { it.uri })
        // No connections at all yields a failure, not an exception.
        assertTrue(PlexRepository.buildConnection(res(), "").isFailure)
    }

    @Test
    fun watchedStateAndContinueWatching() {
        // A fresh stub starts with an empty reports list, so the count below covers only this
        // test.
        val fresh = PlexStubServer()
        val url = "http://127.0.0.1:${fresh.start(0)}"
        val h = home(url)
        val rows = h.v<ViewGroup>(R.id.sectionsContainer)
        waitUntil("home") { h.shows("Recently Added in Music") }
        rows.row("Continue Watching").press(0, long = true); pickInDialog("Restart from Beginning")
        waitUntil("restart") { h.next()?.getLongExtra("resume_position", -1) == 0L }
        // Removal must reload the row from two items to one.
        rows.row("Continue Watching").press(1, long = true); pickInDialog("Remove from Continue Watching")
        waitUntil("removed") { h.shows("Recently Added in Music") && rows.row("Continue Watching").adapter!!.itemCount == 1 }
        rows.row("Recently Added in Movies").press(1, long = true); pickInDialog("Mark as Watched")
        // Actions reach the server asynchronously, so the test waits for all three reports.
        waitUntil("scrobbled") { fresh.reports.size == 3 }
        assertEquals(listOf("removeFromContinueWatching" to "102", "unscrobble" to "102", "scrobble" to "101"),
            fresh.reports.map { (k, q) -> k to (q["ratingKey"] ?: q["key"]) })
        fresh.stop()
    }
}
