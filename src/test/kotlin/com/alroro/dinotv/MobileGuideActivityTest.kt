/*
 * Runs one ordered phone-mode scenario through MobileGuideActivity in Robolectric, and each step
 * relies on the state the step before it left. Search narrows the list and is cleared before a
 * group is picked, and the favourite is toggled on the card just played. The gestures and
 * full-screen checks come after the switch to landscape. provider() supplies the base URL that
 * prefixes the expected stream URL, and PlayerSession and FavoritesStore are read directly to
 * confirm what the UI did.
 */
package com.alroro.dinotv

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alroro.dinotv.GuideTestKit.app
import com.alroro.dinotv.GuideTestKit.dialog
import com.alroro.dinotv.GuideTestKit.find
import com.alroro.dinotv.GuideTestKit.provider
import com.alroro.dinotv.GuideTestKit.settle
import com.alroro.dinotv.GuideTestKit.texts
import com.alroro.dinotv.GuideTestKit.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone guide against the Xtream stand-in (catalog in stubs/data/xtream.json). */
@RunWith(RobolectricTestRunner::class)
class MobileGuideActivityTest {
    @After
    fun done() = GuideTestKit.done()

    @Test
    fun phoneGuidePlaysSearchesGroupsSurfsAndGoesFullScreen() {
        val base = provider(DeviceProfile.MODE_PHONE)
        val c = Robolectric.buildActivity(MobileGuideActivity::class.java).setup()
        val a = c.get()
        val list = a.findViewById<View>(R.id.channelList)
        fun count() = a.findViewById<TextView>(R.id.channelCount).text.toString()
        // Sends only an ACTION_DOWN at (x0, y0) at time 0 and an ACTION_UP at (x1, y1) at 90 ms,
        // with no moves between, so the view sees the swipe as its two end points.
        fun swipe(x0: Float, y0: Float, x1: Float, y1: Float) = a.findViewById<View>(R.id.mobilePlayer).run {
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0))
            dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, x1, y1, 0))
            waitFor("idle") { true }
        }
        settle("5 channels", ::count)
        // Waits until any text in the list is one of these programme titles, which shows that
        // guide data has reached the rows.
        waitFor("now playing") { texts(list).firstOrNull { it in setOf("Morning Fossils", "World Roar", "Weather & Meteors") } }
        a.findViewById<EditText>(R.id.searchBox).setText("raptor")
        settle("1 channels", ::count)
        a.findViewById<EditText>(R.id.searchBox).setText("")
        a.findViewById<View>(R.id.groupsButton).performClick()
        // Item index 5 is the group the next lines expect to be Kids, holding two channels.
        shadowOf(dialog()).clickOnItem(5)
        settle("2 channels", ::count)
        assertEquals("Kids", a.findViewById<TextView>(R.id.currentCategory).text.toString())
        // Climbs the parent chain from the view showing the name up to the enclosing card view,
        // which takes the click and holds the favourite control.
        fun card(name: String) = generateSequence(find(list, name)) { it.parent as? View }.first { it.id == R.id.card }
        val row = card("Tiny Tots TV")
        row.performClick()
        assertEquals(301, PlayerSession.currentStreamId)
        // The URL is base, then live/dino/roar123/, then the stream id with .ts.
        assertEquals("${base}live/dino/roar123/301.ts", PlayerSession.get(app).currentMediaItem?.localConfiguration?.uri.toString())
        row.findViewById<View>(R.id.favorite).performClick()
        assertEquals(setOf(301), FavoritesStore.ids(app))
        // Looks the card up again rather than reusing row, since the list may rebind its views
        // after the favourite changes.
        settle("★") { card("Tiny Tots TV").findViewById<TextView>(R.id.favorite).text.toString() }
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange()
        // In landscape both the dock and the channel list are hidden.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.mobileDock, R.id.channelList).map { a.findViewById<View>(it).visibility })
        a.findViewById<View>(R.id.zoomInButton).performClick()
        assertEquals("Fill", a.findViewById<TextView>(R.id.zoomModeLabel).text.toString())
        // A swipe up moves from 301 to 302; the last-channel button then returns to 301.
        swipe(100f, 300f, 100f, 100f)
        assertEquals(302, PlayerSession.currentStreamId)
        a.findViewById<View>(R.id.lastChannelButton).performClick()
        assertEquals(301, PlayerSession.currentStreamId)
        // A right-to-left horizontal swipe opens the mini guide panel.
        swipe(300f, 150f, 50f, 150f)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mobileMiniGuidePanel).visibility)
        waitFor("mini guide") { find(a.findViewById(R.id.mobileMiniGuideList), "Cave Radio") }
        a.findViewById<View>(R.id.moreButton).performClick()
        // Item index 2 of the more menu is expected to open SettingsActivity.
        shadowOf(dialog()).clickOnItem(2)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
