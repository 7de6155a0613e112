/*
 * Tests the TV, tablet and phone guide activities under Robolectric at 1280x720dp, against a local
 * Xtream server that GuideTestKit.provider starts before it sets the device mode. Each test seeds
 * stores and UI preferences, builds an activity, then drives it like a remote: key events on
 * channel rows, clicks in the drawers and dialogs, and results returned from started activities.
 * Assertions read visible texts in the grid and drawer, the shared PlayerSession's stream id and
 * URI, and the intents the guide starts. Loading is asynchronous, so checks go through
 * GuideTestKit.waitFor or settle, which pump the main looper, and done() after each test stops the
 * server and drops the player.
 */
package com.alroro.dinotv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.alroro.dinotv.GuideTestKit.app
import com.alroro.dinotv.GuideTestKit.dialog
import com.alroro.dinotv.GuideTestKit.find
import com.alroro.dinotv.GuideTestKit.provider
import com.alroro.dinotv.GuideTestKit.settle
import com.alroro.dinotv.GuideTestKit.texts
import com.alroro.dinotv.GuideTestKit.typePin
import com.alroro.dinotv.GuideTestKit.ui
import com.alroro.dinotv.GuideTestKit.waitFor
import com.alroro.dinotv.stubs.loadStubData
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The TV and tablet guides against the Xtream stand-in (catalog in stubs/data/xtream.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class GuideActivityTest {
    @After
    fun done() = GuideTestKit.done()

    /**
     * Programme titles from Dino News' listings. Seeing any of them in the grid shows that
     * listings have loaded.
     */
    private val newsTitles = setOf("Morning Fossils", "World Roar", "Weather & Meteors")

    /**
     * provider runs before the build so that the session and device mode exist when setup()
     * creates the activity.
     */
    private fun <T : Activity> open(cls: Class<T>, mode: String = DeviceProfile.MODE_TV) =
        provider(mode).let { Robolectric.buildActivity(cls).setup() }

    private fun GuideActivity.grid(): View = findViewById(R.id.guide)
    /**
     * shows() keeps only these names from the grid's texts, so programme titles and times are
     * ignored and the order of rows is compared.
     */
    private val channels = listOf("Dino News", "Jurassic Business", "Raptor Sports", "Tiny Tots TV", "Cave Radio")
    private fun GuideActivity.shows(vararg rows: String) = settle(rows.toList()) { texts(grid()).filter { it in channels } }
    private fun GuideActivity.row(name: String): View =
        generateSequence(waitFor(name) { find(grid(), name) }) { it.parent as? View }.first { it.id == R.id.channelInfo }
    /**
     * Sends only ACTION_DOWN, then gives the looper one pass. The tests use a first back to open
     * the category drawer and a second one to reach the utility drawer.
     */
    private fun GuideActivity.back() { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); waitFor("idle") { true } }
    private fun GuideActivity.group(name: String) {
        // Opens the drawer with back, then clicks the category whose text matches exactly,
        // including any lock prefix.
        back(); waitFor(name) { find(findViewById(R.id.drawerCategories), name) }.performClick(); waitFor("idle") { true }
    }
    /** A remote key on this row: it takes focus first, as D-pad navigation gives it. */
    private fun View.press(code: Int) {
        // A DOWN/UP pair, so handlers that react to either edge see a full press.
        requestFocus(); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); waitFor("idle") { true }
    }
    /** Opens the channel actions (MENU on the row) and clicks [action] in them. */
    private fun GuideActivity.action(name: String, action: Int) { row(name).press(KeyEvent.KEYCODE_MENU); dialog().findViewById<View>(action).performClick() }
    /**
     * Pairs the current stream id with the media item's URI as a string; that string is "null"
     * when nothing is loaded.
     */
    private fun uri() = PlayerSession.currentStreamId to PlayerSession.get(app).currentMediaItem?.localConfiguration?.uri.toString()
    private fun Activity.started(cls: Class<*>): Intent =
        waitFor(cls.simpleName) { shadowOf(this).nextStartedActivity }.also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun tvGuideShowsGroupsGridListingsPreviewAndMenus() {
        ui("grouped_favorites", true); ui("show_time_line", true)
        val base = provider(DeviceProfile.MODE_TV)
        val a = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        a.shows(*channels.toTypedArray())
        waitFor("listings of the visible rows") { texts(a.grid()).firstOrNull { it in newsTitles } }
        // The time line header holds 16 entries at this screen size.
        assertEquals(16, a.findViewById<android.view.ViewGroup>(R.id.timeline).childCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.currentTimeLine).visibility)
        a.back()
        // With grouped_favorites on, five folder entries follow Favorites. The category test,
        // which leaves it off, expects none.
        assertEquals(listOf("All Channels", "Favorites", "Favorites • News", "Favorites • Sports", "Favorites • Movies",
            "Favorites • Kids", "Favorites • Music", "Recent", "News", "Sports", "Kids"), texts(a.findViewById(R.id.drawerCategories)))
        a.back()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.utilityDrawer).visibility)
        mapOf(R.id.menuSearch to GlobalSearchActivity::class.java, R.id.menuMovies to VodCatalogActivity::class.java,
            R.id.menuTvShows to VodCatalogActivity::class.java, R.id.menuMyMedia to MyMediaActivity::class.java,
            R.id.menuMultiview to MultiviewActivity::class.java, R.id.menuSwitchProvider to LoginActivity::class.java,
            R.id.menuManageChannels to ManageChannelsActivity::class.java, R.id.menuSettings to SettingsActivity::class.java,
        ).forEach { (id, cls) -> a.findViewById<View>(id).performClick(); a.started(cls) }
        // OK on a row plays it in the preview. The URI is built from base, the credentials and
        // stream 201.
        a.row("Raptor Sports").press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(201 to "${base}live/dino/roar123/201.ts", uri())
    }

    @Test
    fun favouritesFoldersAndManageFavoritesFromTheChannelActions() {
        ui("grouped_favorites", true)
        val a = open(GuideActivity::class.java).get()
        a.action("Dino News", R.id.addFavorite)
        assertEquals(setOf(101), FavoritesStore.ids(app))
        // The multi-select dialog opens on Raptor Sports. Checking its second item and confirming
        // is expected to put 201 in the Sports folder.
        a.action("Raptor Sports", R.id.manageMultipleFavorites)
        shadowOf(dialog()).clickOnItem(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(setOf(201)) { FavoriteCollectionsStore.ids(app, "Sports") }
        a.group("Favorites • Sports")
        a.shows("Raptor Sports")
        a.group("Favorites")
        a.shows("Dino News", "Raptor Sports")
        // Move Up on the first favorite opens ManageFavoritesActivity instead of moving. The
        // extras carry the current order, 101 then 201, with matching names.
        a.action("Dino News", R.id.moveUp)
        val sent = a.started(ManageFavoritesActivity::class.java)
        assertEquals(listOf(101, 201), sent.getIntArrayExtra("ids")!!.toList())
        assertEquals(listOf("Dino News", "Raptor Sports"), sent.getStringArrayExtra("names")!!.toList())
    }

    @Test
    fun hiddenChannelsAndGroupsLeaveTheGuideAndComeBack() {
        val a = open(GuideActivity::class.java).get()
        a.action("Jurassic Business", R.id.hideChannel)
        val others = channels - "Jurassic Business"
        // Hiding 102 renumbers the four remaining rows 1 to 4.
        settle(listOf("1", "2", "3", "4")) { others.map { a.row(it).findViewById<TextView>(R.id.channelNumber).text.toString() } }
        a.row("Tiny Tots TV").press(KeyEvent.KEYCODE_MENU)
        // The menu names the row's own group; Tiny Tots TV's group is "Kids", with id "3", as the
        // reset below shows.
        assertEquals("Hide Group: Kids", dialog().findViewById<TextView>(R.id.hideGroup).text.toString())
        dialog().findViewById<View>(R.id.hideGroup).performClick()
        // Hiding Kids removes Tiny Tots TV and Cave Radio, and Jurassic Business stays hidden.
        a.shows("Dino News", "Raptor Sports")
        a.back()
        assertFalse("Kids" in texts(a.findViewById(R.id.drawerCategories)))
        a.findViewById<View>(R.id.menuManageChannels).performClick()
        val manage = a.started(ManageChannelsActivity::class.java)
        HiddenChannelsStore.setHidden(app, 102, "Jurassic Business", false)
        HiddenGroupsStore.setHidden(app, "3", "Kids", false)
        // The stores are reset directly, then RESULT_OK from ManageChannels makes the guide
        // rebuild and show all five channels again.
        shadowOf(a).receiveResult(manage, Activity.RESULT_OK, null)
        a.shows(*channels.toTypedArray())
    }

    @Test
    fun lockedChannelsAndGroupsAskForThePin() {
        provider(DeviceProfile.MODE_TV)
        ParentalControls.setPin(app, "2468")
        ParentalControls.setChannelLocked(app, 201, true)
        // The PIN is set, channel 201 is locked, and group "3" (Kids) is locked.
        ParentalControls.setGroupLocked(app, "3", true)
        val c = Robolectric.buildActivity(GuideActivity::class.java).setup()
        val a = c.get()
        a.row("Raptor Sports").press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("🔒 Locked — press OK to unlock", a.findViewById<TextView>(R.id.previewStatus).text.toString())
        // A wrong PIN shows a toast and starts nothing, so currentStreamId stays null.
        typePin("1357")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertNull(PlayerSession.currentStreamId)
        a.row("Raptor Sports").press(KeyEvent.KEYCODE_DPAD_CENTER)
        typePin("2468")
        assertEquals(201, PlayerSession.currentStreamId)
        // Pausing and stopping the activity locks the session again, so the later group unlock
        // needs the PIN once more.
        c.pause().stop()
        assertFalse(ParentalControls.isSessionUnlocked())
        c.restart().start().resume()
        // A locked group is listed with the lock prefix. Entering it asks for the PIN, after which
        // the header shows the plain name.
        a.group("🔒 Kids")
        typePin("2468")
        a.shows("Tiny Tots TV", "Cave Radio")
        assertEquals("Kids", a.findViewById<TextView>(R.id.currentGroup).text.toString())
    }

    @Test
    fun categoriesFollowFavouriteOrderAndSkipHiddenAndBlockedOnes() {
        provider(DeviceProfile.MODE_TV)
        FavoritesStore.setIds(app, setOf(101, 102, 201))
        FavoriteOrderStore.save(app, listOf(201, 102, 101))
        HiddenChannelsStore.setHidden(app, 102, "Jurassic Business", true)
        HiddenGroupsStore.setHidden(app, "3", "Kids", true)
        listOf(301, 101).forEach { RecentStore.add(app, it) }
        ParentalControls.setPin(app, "2468")
        ParentalControls.setGroupLocked(app, "2", true)
        // The saved selection points at group "2", which is locked. The assertion below shows the
        // guide opening on All Channels instead.
        app.getSharedPreferences("guide_state", 0).edit().putString("selected_category_id", "2").commit()
        val a = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // All Channels drops hidden 102 and the hidden Kids channels, but keeps Raptor Sports even
        // though its Sports group is locked.
        a.shows("Dino News", "Raptor Sports")
        assertEquals("All Channels", a.findViewById<TextView>(R.id.currentGroup).text.toString())
        a.group("Favorites")
        // Favorites follow the saved order 201, 102, 101, with hidden 102 skipped.
        a.shows("Raptor Sports", "Dino News")
        a.group("Recent")
        // Of the two recent ids, only Dino News is listed.
        a.shows("Dino News")
        // Kids is hidden, Sports carries the lock prefix, and no folder entries appear because
        // grouped_favorites is not set here.
        assertEquals(listOf("All Channels", "Favorites", "Recent", "News", "🔒 Sports"), texts(a.findViewById(R.id.drawerCategories)))
    }

    @Test
    fun resumesTheLastChannelAndFillsRecent() {
        provider(DeviceProfile.MODE_TV)
        // With resume on and last_channel_id 201, setup() launches the player straight away.
        ui("resume_last_channel", true); ui("last_channel_id", 201)
        val a = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val player = a.started(PlayerActivity::class.java)
        assertEquals("Raptor Sports", player.getStringExtra("name"))
        assertTrue(player.getStringExtra("url")!!.endsWith("/live/dino/roar123/201.ts"))
        a.group("Recent")
        // That resume also records 201 in Recent.
        a.shows("Raptor Sports")
    }

    @Test
    fun refreshFromSettingsAndTheAutoRefreshReloadTheGuideAndRecordIt() {
        val data = loadStubData("xtream.json")
        // data is kept so the test can change what the server returns later. The M3U URL is saved
        // on the same server.
        val base = provider(DeviceProfile.MODE_TV, data)
        Session.saveM3u(app, "${base}get.php?username=dino&password=roar123")
        val a = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // Once diagnostics report Ready, 4 guide channels are counted and the source URL shows the
        // credentials masked.
        waitFor("guide") { EpgDiagnostics.snapshot(app).takeIf { it.status == "Ready" } }.let {
            assertEquals(4, it.guideChannels)
            assertTrue(it.sourceUrl, it.sourceUrl.endsWith("xmltv.php?username=***&password=***"))
        }
        val cache = app.cacheDir.listFiles { f -> f.name.startsWith("dinotv_guide_") }!!.single()
        // The playlist changes on the server: the refresh downloads it again.
        data.getAsJsonArray("live")[0].asJsonObject.addProperty("name", "Dino News Now")
        a.findViewById<View>(R.id.menuSettings).performClick()
        // Returning "refresh" from Settings must end in the refreshed toast and the renamed row.
        shadowOf(a).receiveResult(a.started(SettingsActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra("settings_action", "refresh"))
        waitFor("refreshed") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Playlist and guide refreshed" } }
        waitFor("the renamed channel") { find(a.grid(), "Dino News Now") }
        EpgAutoRefresh.setIntervalHours(app, 1)
        // A 1-hour interval and a cache file backdated 2 hours make the guide stale. Advancing the
        // looper's clock 15 minutes gives the auto refresh room to run, and the wait ends once the
        // file was modified within the last 60 s.
        cache.setLastModified(System.currentTimeMillis() - 2 * 3_600_000L)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(15))
        waitFor("auto refresh") { File(cache.path).takeIf { System.currentTimeMillis() - it.lastModified() < 60_000 } }
    }

    @Test
    fun playbackModeChangeRebuildsThePreviewPlayer() {
        val a = open(GuideActivity::class.java).get()
        a.row("Dino News").press(KeyEvent.KEYCODE_DPAD_CENTER)
        val before = PlayerSession.get(app)
        PlaybackTuning.setMode(app, PlaybackMode.STABLE)
        a.findViewById<View>(R.id.menuSettings).performClick()
        shadowOf(a).receiveResult(a.started(SettingsActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra("settings_action", "playback_mode_changed"))
        // "playback_mode_changed" must replace the PlayerSession player with a new instance while
        // keeping stream 101.
        assertNotSame(before, PlayerSession.get(app))
        assertEquals(101, uri().first)
    }

    @Test
    fun eachGuideRelaunchesTheOneTheDeviceModeAsksFor() {
        val tv = open(GuideActivity::class.java, DeviceProfile.MODE_PHONE).get()
        // A TV guide in phone mode relaunches as MobileGuideActivity with
        // FLAG_ACTIVITY_CLEAR_TASK. The next lines cover the tablet guide in TV mode and the
        // mobile guide in tablet mode.
        assertTrue(tv.started(MobileGuideActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val tablet = open(TabletGuideActivity::class.java).get()
        tablet.started(GuideActivity::class.java)
        val phone = open(MobileGuideActivity::class.java, DeviceProfile.MODE_TABLET)
        phone.get().started(TabletGuideActivity::class.java)
        phone.destroy()
        val guide = open(GuideActivity::class.java).get()
        DeviceProfile.setConfiguredMode(app, DeviceProfile.MODE_TABLET)
        guide.findViewById<View>(R.id.menuSettings).performClick()
        // After the configured mode changes, an "interface_changed" result relaunches the guide
        // for the new mode.
        shadowOf(guide).receiveResult(guide.started(SettingsActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra("settings_action", "interface_changed"))
        guide.started(TabletGuideActivity::class.java)
    }

    @Test
    fun tabletOffersContinueWatchingAndTapsThePreviewFullScreen() {
        provider(DeviceProfile.MODE_TABLET)
        ContinueWatchingStore.save(app, 201, "Raptor Sports")
        val a = Robolectric.buildActivity(TabletGuideActivity::class.java).setup().get()
        // A saved continue-watching entry asks to resume it on launch, and confirming opens the
        // player for it.
        assertEquals("Resume Raptor Sports live?", shadowOf(dialog()).message.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Raptor Sports", a.started(PlayerActivity::class.java).getStringExtra("name"))
        val row = a.row("Dino News")
        // A touch down and up at (5,5) on the row, as a tap, starts the preview of 101 instead of
        // the full player.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        waitFor("preview") { PlayerSession.currentStreamId?.takeIf { it == 101 } }
        // Tapping the preview opens the full-screen player on the same stream.
        a.findViewById<View>(R.id.previewContainer).performClick()
        assertTrue(a.started(PlayerActivity::class.java).getStringExtra("url")!!.endsWith("/101.ts"))
    }

    @Test
    fun gapsAreFilledAndTheWindowRollsForward() {
        // Built without setup(), since only fillGuideGaps is used.
        val a = Robolectric.buildActivity(GuideActivity::class.java).get()
        val t0 = GuideTimeScale.roundedHalfHourStart()
        fun at(min: Int) = EpgUtils.formatEpgTimestamp(t0 + min * 60_000L)
        // Each entry becomes its title's first two letters and its start in minutes from t0.
        fun List<EpgEntry>.spans() = map { "${it.title.take(2)} ${(EpgUtils.parseDate(it.start)!!.time - t0) / 60_000}" }
        val filled = a.fillGuideGaps(listOf(EpgEntry("Early", "", at(-60), at(20)), EpgEntry("Overlap", "", at(10), at(40)),
            EpgEntry("Late", "", at(110), at(130)), EpgEntry("Past", "", at(-90), at(-30))), t0 + 150 * 60_000L, t0)
        // Past (-90..-30) is dropped. Early is clipped to start at 0, and Overlap starts at 20
        // where Early ends. The 40..110 gap is filled with entries whose titles begin "No", at 40,
        // 70 and 100, the last cut short at Late's start. A final filler runs from 130.
        assertEquals(listOf("Ea 0", "Ov 20", "No 40", "No 70", "No 100", "La 110", "No 130"), filled.spans())
        // The last filler ends exactly at the window end, t0 + 150 minutes.
        assertEquals(at(150), filled.last().end)
        val rolled = rebuildGuideRows(listOf(GuideChannelUi(LiveStream("Dino News", 101), filled)), a, t0 + 150 * 60_000L, t0 + 30 * 60_000L)
        // Moving the window start to t0 + 30 drops Early, which ends at 20, and clips Overlap to
        // start at 30.
        assertEquals(listOf("Ov 30", "No 40", "No 70", "No 100", "La 110", "No 130"), rolled.single().programs.spans())
    }

    @Test
    fun gatedGuideActionsOpenThePaywallOnceTheTrialHasEnded() {
        val a = open(GuideActivity::class.java).get()
        // The trial start is moved 8 days back, so the gated actions below open the paywall with
        // their feature name.
        app.getSharedPreferences("dino_tv_billing", 0).edit().putLong("trial_start_ms", System.currentTimeMillis() - 8 * 86_400_000L).commit()
        a.action("Dino News", R.id.addFavorite)
        assertEquals("Favorites", a.started(PaywallActivity::class.java).getStringExtra("feature"))
        a.action("Dino News", R.id.hideChannel)
        assertEquals("Manage Channels", a.started(PaywallActivity::class.java).getStringExtra("feature"))
        // Neither blocked action changed the favorites or hidden-channel stores.
        assertTrue(FavoritesStore.ids(app).isEmpty() && HiddenChannelsStore.ids(app).isEmpty())
    }
}
