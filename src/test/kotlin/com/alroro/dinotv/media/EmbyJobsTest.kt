/*
 * Exercises the Jellyfin/Emby screens under Robolectric against a local JSON stub server: sign-in,
 * home and library browsing, paging, item details, playback hand-off, watched state and trailers.
 * Tests use either the shared stub from MediaStubs or a fresh one started by server(), which edits
 * the loaded stub data and repoints url. The lazy auth signs in against whatever url holds at its
 * first use, so server() has to run before home(), detail() or token is touched. Most checks read
 * the intent an activity would start through next() instead of following it, and a test launches
 * that intent itself when it needs the next screen.
 */
package com.alroro.dinotv.media

import com.alroro.dinotv.*

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alroro.dinotv.stubs.JellyfinStubServer
import com.alroro.dinotv.stubs.jsonOf
import com.alroro.dinotv.stubs.loadStubData
import com.google.gson.JsonObject
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class EmbyJobsTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Starts at the shared stub; server() replaces it so later profiles, extras and expected URLs
     * point at the test's own server.
     */
    private var url = MediaStubs.jfUrl
    /**
     * Evaluated once per test instance with the url current at that moment; getOrThrow makes a
     * failed sign-in fail the test at its first use.
     */
    private val auth by lazy { runBlocking { JellyfinEmbyRepository.authenticate(url, "dino", "roar123").getOrThrow() } }
    private val token get() = auth.accessToken
    /**
     * Stores a jellyfin profile carrying the signed-in token and user id, and hands what
     * addOrUpdate returns to the home intent.
     */
    private fun home() = launch(EmbyHomeActivity::class.java, EmbyHomeActivity.intent(ctx,
        MediaServerProfileStore.addOrUpdate(ctx, MediaServerProfile("", "jellyfin", "Dino Media", url, "dino", token, auth.user.id))))
    /**
     * Detail screens get their server, credentials and item straight from extras, so no stored
     * profile is needed.
     */
    private fun detail(cls: Class<out android.app.Activity>, id: String) = launch(cls, Intent().putExtra("server_url", url)
        .putExtra("access_token", token).putExtra("user_id", auth.user.id).putExtra("item_id", id))
    /**
     * Blocks until the list has an adapter, so callers never count or bind rows of an empty
     * RecyclerView.
     */
    private fun android.app.Activity.list(id: Int) = v<RecyclerView>(id).also { r -> waitUntil("list") { r.adapter != null } }
    /**
     * Port 0 lets the stub take any free port; the edit lambda runs on the parsed stub data before
     * the server starts.
     */
    private fun server(edit: JsonObject.() -> Unit) = JellyfinStubServer(loadStubData("jellyfin.json").apply(edit))
        .also { url = "http://127.0.0.1:${it.start(0)}" }
    /**
     * Throws if no stub item has that Id, which fails the test at setup.
     */
    private fun item(data: JsonObject, id: String) = data.getAsJsonArray("items").map { it.asJsonObject }.first { it["Id"].asString == id }

    @Test
    fun signInWithWrongThenEmptyPassword() {
        val a = launch(AddMediaServerActivity::class.java)
        a.v<View>(R.id.typeJellyfin).performClick()
        // The form is given a bare host with no scheme; the saved name below is expected to show
        // the same host.
        val host = url.removePrefix("http://")
        a.v<EditText>(R.id.serverUrl).setText(host)
        a.v<EditText>(R.id.username).setText("dino")
        // A wrong password must leave the screen open with the error text instead of saving
        // anything.
        a.v<EditText>(R.id.password).setText("raptor")
        a.v<View>(R.id.connectJellyfinEmby).performClick()
        waitUntil("wrong password") { a.shows("Incorrect username or password") }
        a.v<EditText>(R.id.username).setText("guest")
        // A second account signs in with an empty password.
        a.v<EditText>(R.id.password).setText("")
        a.v<View>(R.id.connectJellyfinEmby).performClick()
        a.v<View>(R.id.typeEmby).performClick() // while signing in: the server is still saved as Jellyfin
        waitUntil("signed in") { a.isFinishing }
        // single() also proves the failed attempt saved no profile.
        val p = MediaServerProfileStore.all(ctx).single()
        assertEquals(listOf("jellyfin", "Jellyfin • $host", "d1n0u5e7000000000000000000000002"), listOf(p.type, p.name, p.userId))
        // With exactly one profile, My Media starts that server's home at once and passes along
        // its token.
        val open = launch(MyMediaActivity::class.java).next()!!
        assertEquals(listOf(EmbyHomeActivity::class.java.name, p.accessToken), listOf(open.component!!.className, open.getStringExtra("access_token")))
    }

    @Test
    fun browseHomeLibraryGenresSearchAndMenu() {
        val h = home()
        val rows = h.v<ViewGroup>(R.id.sectionsContainer)
        waitUntil("home") { h.shows("Recently Added in Music") }
        // Each sidebar entry's text has a first line before the name, so only the part after the
        // newline is compared.
        assertEquals(listOf("Home", "Movies", "Shows", "Music"), h.v<ViewGroup>(R.id.sidebar).texts().map { it.substringAfter('\n') })
        assertEquals(2, rows.row("Continue Watching").adapter!!.itemCount)
        assertEquals(listOf("Tar Pit Blues"), rows.row("Recently Added in Music").titles())
        h.v<ViewGroup>(R.id.sidebar).getChildAt(1).performClick()
        val grid = h.v<RecyclerView>(R.id.libraryGrid)
        waitUntil("grid") { grid.adapter?.itemCount == 3 }
        // The indexes in these tests fit an A–Z bar whose child 0 comes before A: child 13 is M
        // here, child 26 is Z in the paging test.
        h.v<ViewGroup>(R.id.azSidebar).getChildAt(13).performClick()
        assertEquals(listOf("Meteor Run"), grid.titles())
        h.v<View>(R.id.modeGenres).performClick()
        waitUntil("genres") { h.shows("Science Fiction") }
        // The first genre row opens that genre's items in the grid.
        rows.getChildAt(0).performClick()
        waitUntil("genre items") { grid.isShown && grid.titles() == listOf("Claws of Fury", "Meteor Run") }
        h.v<View>(R.id.searchButton).performClick()
        // -1 is DialogInterface.BUTTON_POSITIVE, which submits the typed query.
        dialogEdit().setText("giants"); pressDialogButton(-1)
        waitUntil("library search") { grid.titles() == listOf("The Walking Giants") }
        h.v<ViewGroup>(R.id.sidebar).getChildAt(0).performClick()
        waitUntil("home again") { h.shows("Recently Added in Music") }
        (h.v<ViewGroup>(R.id.sectionsScroll).parent as ViewGroup).getChildAt(0).let { it as EditText }.setText("valley")
        waitUntil("search all") { grid.isShown && grid.titles() == listOf("The Valley") }
        // "All servers" must return to the list with show_list set and finish this screen.
        h.v<View>(R.id.embyOverflow).performClick(); pickInMenu("All servers")
        assertTrue(h.next()!!.getBooleanExtra("show_list", false) && h.isFinishing)
    }

    @Test
    fun libraryPagingStopsAtTheServerTotal() {
        // Adds 1260 movies to the movies library; with the stub's own 3 movies, the grid should
        // end at 1263.
        server { repeat(1260) { getAsJsonArray("items").add(jsonOf("Id" to "zed-$it", "parent" to "lib-movies", "Name" to "Zed %04d".format(it), "Type" to "Movie")) } }
        val h = home()
        waitUntil("home") { h.shows("Recently Added in Movies") }
        h.v<ViewGroup>(R.id.sidebar).getChildAt(1).performClick()
        val grid = h.v<RecyclerView>(R.id.libraryGrid)
        waitUntil("first page") { (grid.adapter?.itemCount ?: 0) > 0 }
        h.v<ViewGroup>(R.id.sidebar).getChildAt(1).performClick() // again, while later pages load
        // An exact 1263 shows the repeated click neither duplicated nor dropped pages.
        waitUntil("all pages") { grid.adapter?.itemCount == 1263 }
        assertFalse(h.v<View>(R.id.loading).isShown)
        // Child 26 filters to the 1260 "Zed" titles.
        h.v<ViewGroup>(R.id.azSidebar).getChildAt(26).performClick()
        assertEquals(1260, grid.adapter!!.itemCount)
    }

    @Test
    fun seasonEpisodesLoadPastTheFirstPage() {
        // 230 extra episodes plus the season's existing one give 231.
        server { repeat(230) { getAsJsonArray("items").add(jsonOf("Id" to "ep-more-$it", "parent" to "sea-valley-2", "Name" to "More $it", "Type" to "Episode", "IndexNumber" to it + 2)) } }
        val episodes = detail(EmbyItemDetailActivity::class.java, "sea-valley-2").list(R.id.childGrid)
        waitUntil("all episodes") { episodes.adapter!!.itemCount == 231 }
    }

    @Test
    fun detailsOfMovieSeriesAlbumArtist() {
        val m = detail(EmbyMovieDetailActivity::class.java, "mov-claws")
        waitUntil("movie") { m.v<View>(R.id.trailerButton).isShown }
        // The meta line joins year, runtime and rating with three spaces.
        assertEquals(listOf("Claws of Fury", "2021   1hr 42min   PG-13", "🍅 81%   ★ 7.4", "Directed by Sam Fossil", "▶  Play"),
            listOf(R.id.title, R.id.meta, R.id.ratings, R.id.director, R.id.playButton).map { m.v<TextView>(it).text.toString() })
        assertEquals(listOf("Rex Stone"), m.list(R.id.castRow).titles())
        // The chosen audio and subtitle tracks must reach the player as three-letter codes, "spa"
        // and "eng".
        m.v<View>(R.id.audioButton).performClick(); pickInDialog("Spanish")
        m.v<View>(R.id.subtitleButton).performClick(); pickInDialog("English")
        m.v<View>(R.id.playButton).performClick()
        val play = m.next()!!
        // Playback uses the static stream URL with the token as api_key.
        assertEquals(listOf("$url/Videos/mov-claws/stream?static=true&api_key=$token", "spa", "eng"),
            listOf("url", "preferred_audio_lang", "preferred_subtitle_lang").map { play.getStringExtra(it) })
        m.v<View>(R.id.subtitleButton).performClick(); pickInDialog("SUBRIP - External") // a track with no language
        assertEquals("💬  Subtitles: SUBRIP - External", m.v<TextView>(R.id.subtitleButton).text.toString())
        m.v<View>(R.id.playButton).performClick()
        // A subtitle track without a language is passed as "und".
        assertEquals("und", m.next()!!.getStringExtra("preferred_subtitle_lang"))
        val series = detail(EmbyItemDetailActivity::class.java, "ser-valley")
        // Pressing the second child of the series opens a season; launching that intent must list
        // its episodes.
        series.list(R.id.childGrid).press(1)
        val season = launch(EmbyItemDetailActivity::class.java, series.next()!!)
        assertEquals(listOf("Rain"), season.list(R.id.childGrid).titles())
        val album = detail(EmbyAlbumDetailActivity::class.java, "alb-tarpit")
        assertEquals(listOf("Sinking Slowly", "Amber Eyes"), album.list(R.id.trackList).titles())
        val artist = detail(EmbyArtistDetailActivity::class.java, "art-roars")
        // Pressing an album on the artist page must open the album detail screen.
        artist.list(R.id.albumsRow).press(0)
        assertEquals(EmbyAlbumDetailActivity::class.java.name, artist.next()!!.component!!.className)
    }

    @Test
    fun resumeTicksBecomeMillisecondsAndRuntime() {
        val m = detail(EmbyMovieDetailActivity::class.java, "mov-meteor")
        waitUntil("movie") { m.v<TextView>(R.id.title).text.isNotEmpty() }
        // A stored position turns the button into Resume.
        assertEquals(listOf("2023   1hr 55min   PG", "▶  Resume"), listOf(R.id.meta, R.id.playButton).map { m.v<TextView>(it).text.toString() })
        m.v<View>(R.id.playButton).performClick()
        // Ticks are 100 ns each, so 3,000,000 ms is 30,000,000,000 ticks divided by 10,000.
        assertEquals(3_000_000L, m.next()!!.getLongExtra("resume_position", 0))
        val s = detail(EmbyItemDetailActivity::class.java, "sea-valley-1")
        s.list(R.id.childGrid).press(1)
        // An episode pressed in a season list gets its own resume position and stream URL.
        assertEquals(listOf(900_000L, "$url/Videos/ep-valley-102/stream?static=true&api_key=$token"), s.next()!!.let { listOf(it.getLongExtra("resume_position", 0), it.getStringExtra("url")) })
    }

    @Test
    fun watchedStateRestartAndRemove() {
        // A fresh stub keeps the watched changes below out of the shared server that other tests
        // read.
        server {}
        val h = home()
        val rows = h.v<ViewGroup>(R.id.sectionsContainer)
        waitUntil("home") { h.shows("Recently Added in Music") }
        // Restart must start playback at 0 under the key "emby_" plus the item id.
        rows.row("Continue Watching").press(0, long = true); pickInDialog("Restart from Beginning")
        assertEquals(listOf("emby_mov-meteor", 0L), h.next()!!.let { listOf(it.getStringExtra("vod_key"), it.getLongExtra("resume_position", -1)) })
        rows.row("Continue Watching").press(0, long = true); pickInDialog("Remove from Continue Watching")
        // The home reloads after removal, so the row drops from 2 items to 1.
        waitUntil("removed") { h.shows("Recently Added in Music") && rows.row("Continue Watching").adapter!!.itemCount == 1 }
        rows.row("Recently Added in Movies").press(0, long = true); pickInDialog("Mark Watched")
        // Asks the server itself, not the UI, until the item reports played.
        waitUntil("played") { runBlocking { JellyfinEmbyRepository.fetchItemDetail(url, auth.user.id, "mov-meteor", token).getOrThrow().userData!!.played } }
    }

    @Test
    fun trailersPlayLocallyOrOnYouTubeFallingThroughIds() {
        val m = detail(EmbyMovieDetailActivity::class.java, "mov-claws")
        waitUntil("movie") { m.v<View>(R.id.trailerButton).isShown }
        m.v<View>(R.id.trailerButton).performClick()
        // A local trailer streams through the same URL pattern as the movie.
        assertEquals("$url/Videos/trl-claws/stream?static=true&api_key=$token", m.next()!!.getStringExtra("url"))
        val ids = arrayListOf("aaaaaaaaaaa", "bbbbbbbbbbb")
        val yt = launch(YouTubeTrailerActivity::class.java, YouTubeTrailerActivity.intent(ctx, ids, "Claws"))
        // Calls onAvailable on every registered network callback so the activity proceeds as if a
        // network came up.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }; idle()
        val web = yt.window.decorView.all().filterIsInstance<WebView>().first()
        // The YouTube player library registers this JavaScript bridge on the WebView; the test
        // drives it directly.
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // Signalling API-ready and then player-ready makes the activity load the first id.
        bridge.sendYouTubeIFrameAPIReady(); bridge.sendReady(); idle()
        assertTrue(shadowOf(web).lastLoadedUrl.contains("aaaaaaaaaaa"))
        // An error moves on to the next id and keeps the screen open.
        bridge.sendError("150"); idle()
        assertTrue(shadowOf(web).lastLoadedUrl.contains("bbbbbbbbbbb") && !yt.isFinishing)
        // With no ids left, the activity finishes.
        bridge.sendError("150"); idle()
        assertTrue(yt.isFinishing)
        // On a leanback device the activity instead starts an external intent with the watch URL
        // of the first id.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val tv = launch(YouTubeTrailerActivity::class.java, YouTubeTrailerActivity.intent(ctx, ids, "Claws"))
        assertEquals("https://www.youtube.com/watch?v=aaaaaaaaaaa", tv.next()!!.data.toString())
    }

    @Test
    fun youTubeIdsComeFromWatchShortAndEmbedLinks() {
        server {
            // The links cover a watch URL whose v is not the first parameter, a short link with a
            // query, an embed link, a non-YouTube link and a repeated short link.
            item(this, "mov-meteor").add("RemoteTrailers", com.google.gson.JsonParser.parseString("""[{"Url": "https://www.youtube.com/watch?feature=x&v=Meteor00001"},
                {"Url": "https://youtu.be/Meteor00002?t=3"}, {"Url": "https://www.youtube.com/embed/Meteor00003"},
                {"Url": "https://vimeo.com/123"}, {"Url": "https://youtu.be/Meteor00002"}]"""))
        }
        val m = detail(EmbyMovieDetailActivity::class.java, "mov-meteor")
        waitUntil("movie") { m.v<View>(R.id.trailerButton).isShown }
        m.v<View>(R.id.trailerButton).performClick()
        val yt = m.next()!!
        // Ids keep their order; the non-YouTube link and the repeat are dropped.
        assertEquals(listOf("Meteor00001", "Meteor00002", "Meteor00003"), yt.getStringArrayListExtra("video_ids"))
        // The title passed on is the movie name plus " — Trailer".
        assertEquals("Meteor Run — Trailer", yt.getStringExtra("title"))
    }
}
