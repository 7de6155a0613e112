/*
 * Tests the channel manager, the favorites manager and multiview under Robolectric. Shared
 * top-level helpers provide the fixture groups and streams, a main-looper pump, a polling wait, a
 * recursive text search, and dialog helpers that pick list items or press PIN digits by their
 * label. ManageChannelsActivity gets its lists from static inputs set before launch and
 * ManageFavoritesActivity gets them from intent extras, while MultiviewActivity loads its catalog
 * from a local XtreamStubServer. Outcomes are checked both on screen and in the stores.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alroro.dinotv.stubs.XtreamStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
private val groups = listOf(LiveCategory("1", "News"), LiveCategory("2", "Sports"))
/**
 * Group "1" (News) holds 101 and 102, and group "2" (Sports) holds 201.
 */
private val streams = listOf(
    LiveStream("Dino News", 101, category_id = "1"), LiveStream("Jurassic Business", 102, category_id = "1"),
    LiveStream("Raptor Sports", 201, category_id = "2"),
)

/**
 * Runs the tasks already due on the main looper without moving its clock forward.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Unlike GuideTestKit.waitFor, this one only idles and never advances the clock. It gives up after
 * 10 s.
 */
private fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle(); Thread.sleep(20)
    }
}

/**
 * Does not check visibility, so hidden views count too.
 */
private fun texts(v: View): List<String> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

private fun viewWithText(v: View, text: String): View? = when {
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { viewWithText(v.getChildAt(it), text) }
    else -> null
}

/**
 * Looks only at attached children, so the list must be laid out first. first throws
 * NoSuchElementException when no row has the text.
 */
private fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { viewWithText(it, text) != null }

private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

private fun chooseItem(text: String) {
    val d = latestDialog()
    // indexOf gives -1 when the label is missing.
    shadowOf(d).clickOnItem(shadowOf(d).items.map { it.toString() }.indexOf(text)); idle()
}

private fun enterPin(pin: String) {
    val pad = latestDialog().window!!.decorView
    // The !! fails when the pad has no button for a digit.
    pin.forEach { viewWithText(pad, it.toString())!!.performClick() }; idle()
}

@RunWith(RobolectricTestRunner::class)
class ManageChannelsTest {
    @Before fun provider() = Session.saveXtream(ctx, "http://127.0.0.1:9", "dino", "roar123")

    private fun open(): ManageChannelsActivity {
        // Both inputs are set before the build so they are in place when the activity starts.
        ManageChannelsActivity.channelsInput = streams
        ManageChannelsActivity.groupsInput = groups
        return Robolectric.buildActivity(ManageChannelsActivity::class.java).setup().get()
    }

    private fun ManageChannelsActivity.search(q: String): RecyclerView {
        findViewById<EditText>(R.id.searchBox).setText(q); idle()
        // Each search lays the list out again so rows for the new filter are attached.
        return findViewById<RecyclerView>(R.id.channelsList).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    @Test
    fun searchFiltersBothSectionsAndTapsHideWhatTheGuideThenLeavesOut() {
        val a = open()
        // Matching ignores case, and a row shows its state under the name.
        var list = a.search("RAPTOR")
        assertEquals(listOf("Channels", "Raptor Sports", "Shown"), texts(list))
        // A tap toggles the row from Shown to Hidden.
        list.row("Raptor Sports").performClick(); idle()
        assertEquals(listOf("Channels", "Raptor Sports", "Hidden"), texts(list))
        list = a.search("news")
        // When both sections match, groups come before channels, each with its own header.
        assertEquals(listOf("Groups", "News", "Shown", "Channels", "Dino News", "Shown"), texts(list))
        list.row("News").performClick(); idle()
        a.findViewById<View>(R.id.doneButton).performClick()
        assertTrue(a.isFinishing)
        // The guide reconciles the stores with the reloaded lists and filters by their ids.
        HiddenChannelsStore.reconcile(ctx, streams); HiddenGroupsStore.reconcile(ctx, groups)
        // Only 201 and group "1" end up hidden, the two rows that were tapped.
        assertEquals(setOf(201), HiddenChannelsStore.ids(ctx))
        assertEquals(setOf("1"), HiddenGroupsStore.ids(ctx))
    }

    @Test
    fun manageLockAsksThePinFirstAndLongPressLocksBehindIt() {
        ParentalControls.setPin(ctx, "1234"); ParentalControls.setManageLockOn(ctx, true)
        val a = open()
        // With the manage lock on, no rows show until the PIN is entered.
        assertEquals(emptyList<String>(), texts(a.search("raptor")))
        enterPin("1234")
        val list = a.search("raptor")
        // Long press asks for the PIN again, then locks 201, and its state gains the lock prefix.
        list.row("Raptor Sports").performLongClick(); idle()
        enterPin("1234")
        assertTrue(ParentalControls.isChannelLocked(ctx, 201))
        assertEquals("🔒 Shown", texts(list).last())
    }
}

@RunWith(RobolectricTestRunner::class)
class ManageFavoritesTest {
    private fun open(): RecyclerView {
        // The stores start in the same order as the intent extras.
        FavoritesStore.setIds(ctx, setOf(101, 102, 201)); FavoriteOrderStore.save(ctx, listOf(101, 102, 201))
        val intent = Intent(ctx, ManageFavoritesActivity::class.java).putExtra("ids", intArrayOf(101, 102, 201))
            .putExtra("names", arrayOf("Dino News", "Jurassic Business", "Raptor Sports"))
        val a = Robolectric.buildActivity(ManageFavoritesActivity::class.java, intent).setup().get()
        return a.findViewById<RecyclerView>(R.id.favoritesList).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    private fun RecyclerView.act(row: String, action: String) {
        // Tapping a row opens an action list; after choosing, the list is laid out again so later
        // lookups see the new rows.
        row(row).performClick(); idle(); chooseItem(action); layout(0, 0, 1000, 2000)
    }

    @Test
    fun movingAndRemovingSavesTheOrderTheGuideShows() {
        val list = open()
        list.act("Raptor Sports", "Move Up")
        // Moving Raptor Sports up swaps it with Jurassic Business.
        assertEquals(listOf(101, 201, 102), FavoriteOrderStore.normalize(ctx, FavoritesStore.ids(ctx)))
        list.act("Dino News", "Remove from Favorites")
        assertEquals(setOf(201, 102), FavoritesStore.ids(ctx))
        assertEquals(listOf("Raptor Sports", "Jurassic Business"), texts(list))
        // Removing a favorite also removes it from the saved order.
        assertEquals(listOf(201, 102), FavoriteOrderStore.get(ctx))
    }

    @Test
    fun movesPastEitherEndChangeNothing() {
        val list = open()
        list.act("Dino News", "Move Up")
        list.act("Raptor Sports", "Move Down")
        // Moving the first row up or the last row down leaves the order and the rows as they were.
        assertEquals(listOf(101, 102, 201), FavoriteOrderStore.get(ctx))
        assertEquals(listOf("Dino News", "Jurassic Business", "Raptor Sports"), texts(list))
    }
}

@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    private val server = XtreamStubServer()
    private var base = ""

    @Before fun start() {
        // Each test gets a server on a fresh port, and base has no trailing slash.
        base = "http://127.0.0.1:${server.start(0)}"
        Session.saveXtream(ctx, base, "dino", "roar123")
    }

    @After fun stop() {
        // Locks the session again so an unlock here does not carry into the next test.
        server.stop(); ParentalControls.lockSession()
    }

    private fun open(streamId: Int? = null): MultiviewActivity {
        // The stream id extra is added only when one is given.
        val intent = Intent(ctx, MultiviewActivity::class.java).apply { streamId?.let { putExtra("extra_stream_id", it) } }
        return Robolectric.buildActivity(MultiviewActivity::class.java, intent).setup().get()
    }

    private fun MultiviewActivity.player(id: Int) = findViewById<PlayerView>(id).player as ExoPlayer
    private fun MultiviewActivity.url(id: Int) = player(id).currentMediaItem?.localConfiguration?.uri?.toString()
    private fun MultiviewActivity.title(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun preloadsTheChannelFromTheGuideIntoTheFirstPane() {
        val a = open(201)
        waitFor("catalog") { a.title(R.id.title1) == "Raptor Sports" }
        // The stream passed in is preloaded into pane 1, and pane 2 stays "Empty".
        assertEquals("$base/live/dino/roar123/201.ts", a.url(R.id.player1))
        assertEquals("Empty", a.title(R.id.title2))
    }

    @Test
    fun soundFollowsTheFocusedPaneAndOnePaneMaximisesAndRestores() {
        val a = open()
        waitFor("catalog") { a.title(R.id.title1) == "Empty" }
        val pane2 = a.findViewById<View>(R.id.pane2)
        pane2.performClick(); idle()
        // Clicking an empty pane asks for a group, then a channel.
        chooseItem("All Channels"); chooseItem("Dino News")
        assertEquals("$base/live/dino/roar123/101.ts", a.url(R.id.player2))
        // Only the pane just filled plays sound; the other three players stay at volume 0.
        assertEquals(listOf(0f, 1f, 0f, 0f), listOf(R.id.player1, R.id.player2, R.id.player3, R.id.player4).map { a.player(it).volume })
        assertTrue(a.findViewById<View>(R.id.pane3).requestFocus())
        // Focus alone moves the sound to pane 3.
        assertEquals(1f, a.player(R.id.player3).volume); assertEquals(0f, a.player(R.id.player2).volume)
        // Clicking pane 2 gives it back the sound, and clicking it again offers Full Screen.
        pane2.performClick(); idle()
        assertEquals(1f, a.player(R.id.player2).volume)
        pane2.performClick(); idle()
        chooseItem("Full Screen")
        // Full screen moves the pane itself into the overlay. Restore puts it back at index 1 of
        // the grid and hides the overlay.
        assertSame(a.findViewById(R.id.fullscreenOverlay), pane2.parent)
        a.findViewById<View>(R.id.restoreGrid).performClick()
        val grid = a.findViewById<ViewGroup>(R.id.multiviewGrid)
        assertEquals(1, grid.indexOfChild(pane2))
        assertEquals(View.GONE, a.findViewById<View>(R.id.fullscreenOverlay).visibility)
    }

    @Test
    fun aLockedChannelPlaysOnlyAfterThePin() {
        ParentalControls.setPin(ctx, "1234"); ParentalControls.setChannelLocked(ctx, 201, true)
        ParentalControls.lockSession()
        val a = open(201)
        waitFor("catalog") { a.title(R.id.title2) == "Empty" }
        // The locked stream is not loaded into pane 1 until the right PIN is entered.
        assertNull(a.url(R.id.player1))
        enterPin("1234")
        assertEquals("$base/live/dino/roar123/201.ts", a.url(R.id.player1))
    }
}
