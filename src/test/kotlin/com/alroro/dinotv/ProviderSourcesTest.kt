/*
 * Exercises provider sign-in on LoginActivity against an XtreamStubServer started on a free port
 * before each test, then builds the guide activity the login started to check what it loaded.
 * Helpers fill the form and press sign in, then pump the main looper in 50 ms steps until a
 * started activity, a visible error or a dialog with a given title appears. Profiles, session type
 * and trial state persist in the application's preferences between the steps of one test, so later
 * steps depend on earlier ones. The last three tests call the M3U parser, the XMLTV loader behind
 * a JDK HttpServer, and ProviderConnectionError directly.
 */
package com.alroro.dinotv

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alroro.dinotv.stubs.XtreamStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Provider sources as a new user meets them on LoginActivity, against the Xtream Codes stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProviderSourcesTest {
    private val panel = XtreamStubServer()
    private var port = 0
    /**
     * Read on each use, so it reflects the port bound in start().
     */
    private val base get() = "http://127.0.0.1:$port"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Programme titles accepted as the news channel's current show when deciding that the guide is
     * ready.
     */
    private val newsShows = setOf("Morning Fossils", "World Roar", "Weather & Meteors")

    @Before fun start() { port = panel.start(0) }
    @After fun stop() {
        panel.stop()
        PlayerSession.release() // the guide's player, bound to this test's application
    }

    /**
     * Each pass idles 50 ms of simulated main-looper time and sleeps 5 ms of real time so other
     * threads can post results; fails after 20 s of wall time.
     */
    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
    }

    /**
     * manage sets LoginActivity.EXTRA_MANAGE_PROVIDERS; the tests pass true whenever a provider is
     * already saved.
     */
    private fun open(manage: Boolean = false): LoginActivity = Robolectric.buildActivity(
        LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_MANAGE_PROVIDERS, manage)
    ).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Optionally switches to the M3U source, writes each (view id, text) pair into its field, taps
     * sign in and returns the activity for chaining; with no fields it resubmits whatever the form
     * already holds.
     */
    private fun LoginActivity.connect(m3u: Boolean, vararg fields: Pair<Int, String>): LoginActivity {
        if (m3u) findViewById<View>(R.id.sourceM3u).performClick()
        fields.forEach { (id, value) -> findViewById<TextView>(id).text = value }
        findViewById<View>(R.id.signIn).performClick()
        return this
    }

    /**
     * Form entries for the stub panel, with the server given as host:port without a scheme;
     * another password gives the rejected-login case.
     */
    private fun xtream(password: String = "roar123") =
        arrayOf(R.id.server to "127.0.0.1:$port", R.id.username to "dino", R.id.password to password)

    /** The next activity started, waited for. */
    private fun next(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the one seen is captured inside
        // the condition.
        idleUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun LoginActivity.awaitError(): String {
        idleUntil { findViewById<View>(R.id.error).visibility == View.VISIBLE }
        return text(R.id.error)
    }

    /**
     * Asserts the started activity is the guide and returns its intent.
     */
    private fun guideOpened() = next().also { assertEquals(MobileGuideActivity::class.java.name, it.component?.className) }

    /** The guide the login opened, once [ready] holds for its rows on screen (channel, programme now); with its channel count and groups. */
    private fun guide(ready: (List<Pair<String, String>>) -> Boolean): Triple<String, List<String>, List<Pair<String, String>>> {
        // Builds the guide from the intent the login started, so it loads the profile just
        // connected.
        val guide = Robolectric.buildActivity(MobileGuideActivity::class.java, guideOpened()).setup().get()
        val list = guide.findViewById<android.view.ViewGroup>(R.id.channelList)
        // Pairs each visible row's channel name with its now-playing text.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }.map { it.findViewById<TextView>(R.id.channelName).text.toString() to it.findViewById<TextView>(R.id.nowPlaying).text.toString() }
        idleUntil { ready(rows()) }
        guide.findViewById<View>(R.id.groupsButton).performClick()
        // Opens the groups dialog only to read its item labels.
        val groups = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.adapter
        return Triple(guide.text(R.id.channelCount), (0 until groups.count).map { groups.getItem(it).toString() }, rows())
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choose(title: String, item: Int) {
        // Waits for a showing dialog with this title, then clicks the item at that position.
        idleUntil { dialog().takeIf { it.isShowing }?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }
        dialog().listView.performItemClick(null, item, item.toLong())
    }

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun xtreamLoginOpensGuideWithCategoriesChannelsAndShortEpg() {
        val login = open().connect(false, *xtream("wrong"))
        // A rejected login shows the friendly message, and its details give the raw auth and
        // status values; no activity starts and no profile is saved.
        assertEquals("Incorrect username or password. Please verify your Xtream Codes credentials.", login.awaitError())
        login.findViewById<View>(R.id.details).performClick()
        assertEquals("Xtream authentication returned auth=0, status=unknown", login.text(R.id.errorDetails))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertTrue(ProviderProfileStore.all(app).isEmpty())

        login.connect(false, *xtream(), R.id.profileName to "Dino Panel")
        val (count, groups, rows) = guide { it.firstOrNull()?.second in newsShows }
        assertEquals(listOf("Dino Panel"), ProviderProfileStore.all(app).map { it.name })
        // The three fixed groups come first, then the provider's categories.
        assertEquals(listOf("All Channels", "Favorites", "Recent", "News", "Sports", "Kids"), groups)
        assertEquals("5 channels" to "Dino News", count to rows.first().first)

        // A failed connect to another provider leaves the working one active.
        val active = ProviderProfileStore.activeId(app)
        open(manage = true).connect(false, *xtream("wrong")).awaitError()
        assertEquals(active to "xtream", ProviderProfileStore.activeId(app) to Session.type(app))
    }

    @Test
    fun m3uUrlLoadsGroupsLogosAndHeaderXmltvAndGetPhpBecomesXtream() {
        // An M3U URL with credentials in its query; the categories of the stub's playlist become
        // groups.
        open().connect(true, R.id.m3uUrl to "$base/dino.m3u?username=dino&password=roar123")
        val (_, groups, rows) = guide { it.firstOrNull()?.second in newsShows }
        // subList(3, 8) skips the three fixed groups and takes the five playlist categories.
        assertEquals(listOf("News", "Sports", "Kids", "Action", "Documentary"), groups.subList(3, 8))
        assertEquals("Dino News", rows.first().first)
        runBlocking {
            val news = PlaylistRepository.streams(app).first()
            // The first stream keeps its logo and EPG id from the playlist entry, and its stream
            // URL is the live .ts path.
            assertEquals("$base/images/live/101.png" to "dino.news", news.stream_icon to news.epg_channel_id)
            assertEquals("$base/live/dino/roar123/101.ts", PlaylistRepository.streamUrl(app, news.stream_id))
        }

        // A get.php URL carrying username and password is saved as an xtream profile, with the
        // session server set to base plus a trailing slash.
        open(manage = true).connect(true, R.id.m3uUrl to "$base/get.php?username=dino&password=roar123&type=m3u_plus")
        guideOpened()
        assertEquals(listOf("m3u", "xtream"), ProviderProfileStore.all(app).map { it.type })
        assertEquals("$base/", Session.server(app))
    }

    @Test
    fun importedM3uFileLoadsItsChannels() {
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/home.m3u")
        // Registers content for the picked document URI so the resolver returns this one-channel
        // playlist.
        shadowOf(app.contentResolver).registerInputStream(
            picked, "#EXTM3U\n#EXTINF:-1 group-title=\"Home\",Dino News\n$base/live/dino/roar123/101.ts\n".byteInputStream()
        )
        val login = open()
        login.findViewById<View>(R.id.sourceM3u).performClick()
        login.findViewById<View>(R.id.pickM3uFile).performClick()
        // Answers the file-picker intent the login started with the chosen URI.
        shadowOf(login).receiveResult(next(), Activity.RESULT_OK, Intent().setData(picked))
        idleUntil { login.text(R.id.m3uUrl).startsWith("file://") } // copied off the main thread
        // No fields: sign-in uses the file URL already in the M3U field.
        login.connect(false)
        val (_, groups, rows) = guide { it.isNotEmpty() }
        // drop(3) skips the fixed groups, leaving only the file's Home group.
        assertEquals(listOf("Home") to "Dino News", groups.drop(3) to rows.first().first)
    }

    @Test
    fun savedProvidersSwitchEditRemoveAndOneFreeAfterTrial() {
        // Saves two profiles, the second through the manage screen, which leaves List active.
        open().connect(false, *xtream(), R.id.profileName to "Panel")
        guideOpened()
        open(manage = true).connect(true, R.id.m3uUrl to "$base/dino.m3u?username=dino&password=roar123", R.id.profileName to "List")
        guideOpened()

        // Tapping a chip re-validates against the provider before the guide opens.
        panel.stop()
        val manage = open(manage = true)
        val chips = manage.findViewById<LinearLayout>(R.id.savedProviders)
        // Chips follow save order; the active one has a leading dot.
        assertEquals(listOf("Panel", "●  List"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        chips.getChildAt(0).performClick()
        // With the stub stopped, Panel fails to connect; after a restart on the same port, retry
        // opens the guide and makes xtream the session type.
        assertTrue(manage.awaitError().startsWith("Unable to reach the provider server"))
        panel.start(port)
        manage.findViewById<View>(R.id.retry).performClick()
        guideOpened()
        assertEquals("xtream", Session.type(app))

        open(manage = true).apply {
            // A long press opens a menu titled with the profile name; item 0 loads the profile
            // into the form and relabels the sign-in button.
            findViewById<LinearLayout>(R.id.savedProviders).getChildAt(1).performLongClick()
            choose("List", 0)
            assertEquals("Update and Connect" to "$base/dino.m3u?username=dino&password=roar123", text(R.id.signIn) to text(R.id.m3uUrl))
        }

        // The trial is over: one free provider, picked in a chooser; another one is behind the paywall.
        app.getSharedPreferences("dino_tv_billing", 0).edit().putLong("trial_start_ms", System.currentTimeMillis() - 8 * 86_400_000L).commit()
        open()
        // Item 1 picks List as the free provider, as the m3u session type below shows.
        choose("Your 7-day trial has ended", 1)
        confirm()
        guideOpened()
        assertEquals("m3u", Session.type(app))
        // Another sign-in from the manage screen now opens the paywall for Multiple playlists
        // instead of the guide.
        val restricted = open(manage = true).connect(false)
        assertEquals(PaywallActivity::class.java.name to "Multiple playlists", next().let { it.component?.className to it.getStringExtra("feature") })

        restricted.findViewById<LinearLayout>(R.id.savedProviders).getChildAt(0).performLongClick()
        // Item 1 of Panel's menu, once confirmed, removes that profile, leaving only List.
        choose("Panel", 1)
        confirm()
        assertEquals(listOf("List"), ProviderProfileStore.all(app).map { it.name })
    }

    @Test
    fun m3uAttributesInlineUrlsAndHeaderGuide() {
        val file = java.io.File(app.filesDir, "rules.m3u")
        // Covers a byte-order mark, a header with two comma-separated guide URLs, quoted and
        // unquoted attributes, and two entries with inline URLs sharing one line that ends in
        // CRLF. The last entry is followed by an EXTVLCOPT line before an ftp URL.
        file.writeText(
            "\uFEFF#EXTM3U url-tvg=\"http://127.0.0.1:9/a.xml,http://127.0.0.1:9/b.xml\"\n" +
                "#EXTINF:-1 xtvg-id=\"no\" tvg-id=\"dino.news\" tvg-logo=\"http://l/1.png\" group-title=\"News\",Dino   News\nhttp://h/1.ts\n" +
                "#EXTINF:-1 channel-id=raptor group-title=\"Sports\",Raptor http://h/2.ts#EXTINF:-1,Cave rtsp://h/3\r\n" +
                "#EXTINF:-1,No Url\n#EXTVLCOPT:x\nftp://h/4\n"
        )
        Session.saveM3u(app, "file://${file.path}")
        val playlist = runBlocking { loadM3u(app) }
        // Runs of spaces in names collapse to one and inline URLs split off the names; No Url,
        // whose only URL line is ftp, does not appear.
        assertEquals(listOf("Dino News", "Raptor", "Cave"), playlist.streams.map { it.name })
        // tvg-id is used rather than xtvg-id, the unquoted channel-id is read as the EPG id, and a
        // missing id comes out empty.
        assertEquals(listOf("dino.news", "raptor", ""), playlist.streams.map { it.epg_channel_id })
        assertEquals(listOf("http://l/1.png", "", ""), playlist.streams.map { it.stream_icon })
        // Cave has no group-title and lands in Other.
        assertEquals(listOf("News", "Sports", "Other"), playlist.categories.map { it.category_name })
        assertEquals(listOf("http://h/1.ts", "http://h/2.ts", "rtsp://h/3"), playlist.streams.map { PlaylistRepository.streamUrl(app, it.stream_id) })
        // Only the first of the comma-separated header URLs is kept.
        assertEquals("http://127.0.0.1:9/a.xml", playlist.discoveredXmlTvUrl)
        // With no header URL, a get.php URL maps to xmltv.php on the same host, keeping only
        // username and password.
        assertEquals(
            "http://h:8/xmltv.php?username=u&password=p",
            PlaylistRepository.discoverXmlTvUrl("#EXTM3U", "http://h:8/get.php?username=u&password=p&type=m3u_plus&output=ts")
        )
    }

    @Test
    fun xmltvTimesWithOffsetsAndThe48HourWindow() {
        // Rounds now down to whole seconds, since the formatted times carry none, so the expected
        // start compares exactly.
        val now = System.currentTimeMillis() / 1000 * 1000
        // Formats now + ms with the pattern in the given zone; a null zone leaves the JVM default.
        fun at(ms: Long, pattern: String, zone: String? = "UTC") = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
            .apply { if (zone != null) timeZone = java.util.TimeZone.getTimeZone(zone) }.format(java.util.Date(now + ms))
        fun show(start: String, stop: String, body: String) = "<programme start=\"$start\" stop=\"$stop\" channel=\"dino.news\">$body</programme>"
        val h = 3_600_000L
        val zoned = "yyyyMMddHHmmss Z"
        // One show has ended, one is current and written at +05:45, and one is next, with no space
        // before its offset and only a sub-title. One starts 47 h ahead with no offset, one 49 h
        // ahead, and one has a non-date start. Only Now, Next and Late are expected back.
        val xml = "<tv><channel id=\"dino.news\"><display-name>Dino News</display-name></channel>" +
            show(at(-2 * h, zoned), at(-h, zoned), "<title>Ended</title>") +
            show(at(-h / 2, zoned, "GMT+05:45"), at(h / 2, zoned, "GMT+05:45"), "<title>Now</title>") +
            show(at(h / 2, "yyyyMMddHHmmssZ"), at(h, "yyyyMMddHHmmssZ"), "<sub-title>Next</sub-title>") +
            show(at(47 * h, "yyyyMMddHHmmss", null), at(48 * h, "yyyyMMddHHmmss", null), "<title>Late</title>") +
            show(at(49 * h, zoned), at(50 * h, zoned), "<title>Beyond</title>") +
            show("soon", at(h, zoned), "<title>Bad</title>") + "</tv>"
        // Serves the same XML for every path on a free local port.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> xml.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
            start()
        }
        try {
            val guide = runBlocking { XmlTvRepository.refreshAndLoad(app, "http://127.0.0.1:${server.address.port}/guide.xml", true) }
            val shows = guide.getValue("dino.news")
            assertEquals(listOf("Now", "Next", "Late"), shows.map { it.title })
            // The +05:45 start converts to the instant now minus 30 minutes.
            assertEquals(EpgUtils.formatEpgTimestamp(now - h / 2), shows[0].start)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun connectionErrorsMapToFriendlyMessages() {
        // Builds a retrofit HttpException with the given status, a body of denied and a request
        // URL holding credentials.
        fun http(code: Int) = retrofit2.HttpException(
            retrofit2.Response.error<Any>(
                okhttp3.ResponseBody.create(null, "denied"),
                okhttp3.Response.Builder().code(code).message("x").protocol(okhttp3.Protocol.HTTP_1_1)
                    .request(okhttp3.Request.Builder().url("$base/player_api.php?username=dino&password=roar123").build()).build()
            )
        )
        val denied = ProviderConnectionError.from("xtream", http(401))
        assertEquals("Incorrect username or password. Please verify your Xtream Codes credentials.", denied.friendlyMessage)
        // Details give the status, the URL with username and password masked, and the body; a 401
        // cannot be retried, while a 503 can.
        assertTrue(denied.technicalDetails.startsWith("HTTP 401\n$base/player_api.php?username=***&password=***"))
        assertTrue(denied.technicalDetails.endsWith("denied") && !denied.canRetry)
        // The 404 message depends on the provider type.
        assertEquals("The Xtream Codes API was not found at this server address.", ProviderConnectionError.from("xtream", http(404)).friendlyMessage)
        assertEquals("The playlist could not be found. Check the playlist URL.", ProviderConnectionError.from("m3u", http(404)).friendlyMessage)
        assertTrue(ProviderConnectionError.from("xtream", http(503)).canRetry)
        assertEquals(
            "Connection timed out. Check your internet connection and try again.",
            ProviderConnectionError.from("xtream", java.net.SocketTimeoutException("read")).friendlyMessage
        )
        assertEquals(
            "Unable to find the playlist server. Check the address and your internet connection.",
            ProviderConnectionError.from("m3u", java.net.UnknownHostException("nowhere")).friendlyMessage
        )
        // An IllegalStateException with this message gets the same text as an m3u HTTP 404.
        assertEquals(
            "The playlist could not be found. Check the playlist URL.",
            ProviderConnectionError.from("m3u", IllegalStateException("Playlist server returned 404")).friendlyMessage
        )
        val mapped = ProviderConnectionException("Kept")
        // An existing ProviderConnectionException comes back as the same instance.
        assertTrue(ProviderConnectionError.from("xtream", mapped) === mapped)
    }
}
