/*
 * Drives SettingsActivity under Robolectric and checks what each row writes: to shared
 * preferences, to the helper objects that read those preferences, and to the "settings_action"
 * result. Helpers open a fresh screen, idle the main looper after each click so posted work and
 * dialogs settle, tap list entries in the latest AlertDialog by label, and type on PIN pads by
 * matching button text. Tests that start an XtreamStubServer, set billing test entitlements or
 * change global logging restore that state in finally blocks.
 */
package com.alroro.dinotv

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.memory.MemoryCache
import com.alroro.dinotv.stubs.XtreamStubServer
import com.google.firebase.perf.FirebasePerformance
import com.revenuecat.purchases.Purchases
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.media3.common.util.Log as MediaLog

/** The settings screen, opened as the guides open it, one test per row job. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The getter fetches the preferences file on each read, so asserts see values committed by the
     * screen.
     */
    private val ui get() = ctx.getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)

    /**
     * Each call builds a new instance with an explicit intent and runs it to resumed. Tests reopen
     * the screen this way to check what it reads back from stored state.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java, Intent(ctx, SettingsActivity::class.java)).setup()
    /**
     * Robolectric's main looper stays paused, so click handlers that post work or show dialogs
     * only take effect once it is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * This is null when the screen finished without calling setResult.
     */
    private fun result(a: Activity) = shadowOf(a).resultIntent?.getStringExtra("settings_action")
    private fun dialog() = ShadowDialog.getLatestDialog()

    /** Taps the list entry [label] in the latest dialog. */
    private fun pick(label: String) {
        // The cast and listView assume the latest dialog is an AppCompat AlertDialog showing a
        // list.
        val list = (dialog() as AlertDialog).listView
        // first throws if no entry has this exact label, so a renamed option fails the test rather
        // than tapping the wrong row.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // This builds the row's view from the adapter and fires the list's item click at position
        // i, as a tap on that row would.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        idle()
    }

    /**
     * Flattens a view tree depth first, parent before children. This is how PIN keys and the FPS
     * readout are found without knowing their ids.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Types [code] on the PIN pad that is showing. */
    private fun pin(code: String) {
        // All buttons in the PIN dialog's window are collected. A key is chosen only when its text
        // equals the digit exactly.
        val keys = views(dialog().window!!.decorView).filterIsInstance<Button>()
        code.forEach { d -> keys.first { it.text == d.toString() }.performClick() }
        idle()
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls up to 400 times with 25 ms sleeps, roughly ten seconds plus idle time, for work
        // finished on another thread. Each round idles first so posted callbacks run before the
        // check.
        repeat(400) { idle(); if (what()) return; Thread.sleep(25) }
        fail("timed out")
    }

    @Test
    fun refreshRowShowsTheLastRefreshAndAsksTheGuideToRefresh() {
        val a = open().get()
        assertEquals("Not refreshed yet", text(a, R.id.lastRefresh))
        // commit writes synchronously, so the next screen reads the stored time. Only the "Last
        // refresh: " prefix is checked, so the date format does not matter.
        ctx.getSharedPreferences("dino_tv_refresh", Context.MODE_PRIVATE).edit().putLong("last_refresh", 1_700_000_000_000L).commit()
        open().get().let { b ->
            assertTrue(text(b, R.id.lastRefresh).startsWith("Last refresh: "))
            click(b, R.id.refreshPlaylistEpg)
            // The refresh row does not refresh by itself. It returns "refresh" to the caller and
            // finishes.
            assertEquals("refresh", result(b))
            assertTrue(b.isFinishing)
        }
    }

    @Test
    fun playbackModeIsStoredAndReturned() {
        val a = open().get()
        click(a, R.id.playbackMode)
        // Picking a mode both stores it and reports playback_mode_changed, so the caller knows to
        // re-tune the player.
        pick("Stable")
        assertEquals(PlaybackMode.STABLE, PlaybackTuning.getMode(ctx))
        assertEquals("playback_mode_changed", result(a))
    }

    @Test
    fun deviceModeSwitchesTheLayoutAndItsRows() {
        val a = open().get()
        // With no stored choice the row reads "Auto", and in this configuration the navigation bar
        // section is visible.
        assertEquals("Auto", text(a, R.id.deviceModeValue))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navBarSectionCard).visibility)
        click(a, R.id.deviceMode)
        pick("TV")
        assertEquals(DeviceProfile.MODE_TV, DeviceProfile.effectiveMode(ctx))
        assertEquals("interface_changed", result(a))
        assertEquals("Using the TV layout", text(a, R.id.deviceModeSubtitle))
        // Switching to the TV layout hides the navigation bar card and leaves the guide font size
        // row visible.
        assertEquals(View.GONE, a.findViewById<View>(R.id.navBarSectionCard).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.guideFontSize).visibility)
    }

    @Test
    fun guideAndUiOptionsWriteTheKeysTheGuidesRead() {
        val a = open().get()
        click(a, R.id.guideOptions)
        // This is a multi-choice dialog: each pick toggles one option and nothing is stored until
        // the positive button is pressed.
        pick("24-hour clock")
        pick("Show channel numbers")
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ui.getBoolean("clock_24_hour", false))
        assertFalse(ui.getBoolean("show_channel_numbers", true))
        // show_program_progress was never toggled, yet it reads true with a false fallback. Saving
        // therefore writes every option in the dialog, not only the toggled ones.
        assertTrue(ui.getBoolean("show_program_progress", false))
        assertEquals("interface_changed", result(a))
        click(a, R.id.guideFontSize)
        pick("Extra large")
        // "Extra large" maps to 1.45, the same scale as index 3 in SettingsRulesTest.
        assertEquals(1.45f, GuideFontScale.value(ctx))
        click(a, R.id.swipeChannelSensitivity)
        pick("Off")
        // "Off" is stored as 0. The fallback of 2 shows the assert would fail if nothing were
        // written.
        assertEquals(0, ui.getInt("swipe_channel_sensitivity", 2))
        assertEquals("Off", text(a, R.id.swipeChannelSensitivityValue))
        // Each switch flips from its default: VOD hiding off to on, channel-change haptics on to
        // off, grouped favourites off to on.
        listOf(R.id.hideVodSwitch, R.id.channelChangeHaptics, R.id.groupedFavorites).forEach { click(a, it) }
        assertTrue(ui.getBoolean("hide_vod_nav", false))
        assertFalse(ui.getBoolean("channel_change_haptics", true))
        assertTrue(ui.getBoolean("grouped_favorites", false))
    }

    @Test
    fun autoRefreshIntervalAndDiagnostics() {
        val a = open().get()
        assertEquals("Off", text(a, R.id.epgAutoRefreshValue))
        click(a, R.id.autoRefreshGuide)
        pick("Every 4 hours")
        assertEquals("Every 4 hours", text(a, R.id.epgAutoRefreshValue))
        // With a 4-hour interval, 5 hours since the last refresh is past the interval, so a
        // refresh is due.
        assertTrue(EpgAutoRefresh.isIntervalDue(ctx, 5 * 3_600_000L))
        click(a, R.id.epgDiagnostics)
        // The diagnostics dialog shows exactly the text EpgDiagnostics.display builds.
        assertEquals(EpgDiagnostics.display(ctx), dialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun themeRecreatesWithTheOverlayAndKeepsThePendingResult() {
        val c = open()
        // The font-size change sets the pending "interface_changed" result before the theme pick.
        // The final assert shows that result still holds after recreate.
        click(c.get(), R.id.guideFontSize)
        pick("Large")
        val before = c.get().themeColor(R.attr.tBg)
        click(c.get(), R.id.themePicker)
        pick("Nord")
        // Picking a theme only stores it. recreate() builds the screen again so the overlay
        // applies and the background colour can be compared.
        c.recreate()
        val a = c.get()
        assertEquals("nord", ThemeManager.current(ctx))
        assertEquals("Nord", text(a, R.id.themeValue))
        assertTrue(before != a.themeColor(R.attr.tBg))
        assertEquals("interface_changed", result(a))
    }

    @Test
    fun parentalControlsSetThePinLockAGroupAndTheManageLock() {
        val server = XtreamStubServer()
        // start(0) binds a free port and returns it. The session points at this server, so the
        // group list loads from its data.
        Session.saveXtream(ctx, "http://127.0.0.1:${server.start(0)}", "dino", "roar123")
        try {
            val a = open().get()
            assertEquals("Off", text(a, R.id.parentalControlsSubtitle))
            click(a, R.id.parentalControls)
            pick("Set a PIN")
            // The second entry confirms the first. A mismatched confirmation leaves no PIN stored.
            pin("1234"); pin("9999")
            assertFalse(ParentalControls.hasPin(ctx))
            click(a, R.id.parentalControls)
            pick("Set a PIN")
            pin("1234"); pin("1234")
            assertTrue(ParentalControls.checkPin(ctx, "1234"))
            click(a, R.id.parentalControls)
            pick("Lock groups")
            pin("1234")
            // After the PIN, the group list loads from the server away from the main thread, so
            // the test polls until the dialog holds the three served groups.
            waitFor { (dialog() as? AlertDialog)?.listView?.adapter?.count == 3 }
            pick("Sports")
            // The group labelled "Sports" in the server data has id "2". Locking is stored by id,
            // not by name.
            assertTrue(ParentalControls.isGroupLocked(ctx, "2"))
            click(a, R.id.manageLockRow)
            // Turning the manage lock on also asks for the PIN, and the switch then shows it as
            // checked.
            pin("1234")
            assertTrue(ParentalControls.isManageLockOn(ctx))
            assertTrue(a.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.manageLockSwitch).isChecked)
            // The subtitle sums up the state: PIN set, one group and no channels locked.
            assertEquals("PIN on · 1 groups, 0 channels locked", text(a, R.id.parentalControlsSubtitle))
        } finally {
            // Stopping in finally frees the server even when an assert fails.
            server.stop()
        }
    }

    @Test
    fun storageRowsClearTheGuideImageAndRecentCaches() {
        // A guide file is placed in the cache directory, which the guide-cache row is expected to
        // delete.
        val guideFile = File(ctx.cacheDir, "dinotv_guide_x.xml").apply { writeText("<tv/>") }
        GuideSessionCache.save("s", listOf(LiveStream(name = "A", stream_id = 1)), emptyList(), emptyList(), emptyMap(), false)
        RecentStore.add(ctx, 5)
        val memory = Coil.imageLoader(ctx).memoryCache!!
        // A 1x1 bitmap under key "k" gives the image-cache row something to evict. The `!!` fails
        // if the loader has no memory cache.
        memory[MemoryCache.Key("k")] = MemoryCache.Value(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        val a = open().get()
        // Each row clears only its own store: guide files and the session cache, recent channels,
        // and Coil's memory cache.
        listOf(R.id.clearGuideCache, R.id.clearRecent, R.id.clearImageCache).forEach { click(a, it) }
        assertFalse(guideFile.exists())
        assertFalse(GuideSessionCache.isWarmFor("s"))
        assertTrue(RecentStore.ids(ctx).isEmpty())
        assertNull(memory[MemoryCache.Key("k")])
    }

    @Test
    fun navigationRowsOpenTheirScreensLogOutAndExit() {
        // A configured session is saved so that logging out has something to clear.
        Session.saveXtream(ctx, "http://127.0.0.1:9", "dino", "roar123")
        val a = open().get()
        // Each call takes the next started intent off Robolectric's queue, so successive calls see
        // the activities in launch order.
        fun next() = shadowOf(a).nextStartedActivity
        click(a, R.id.manageProviders)
        // Managing providers reuses LoginActivity, marked by the manage_providers extra.
        next().let { assertEquals(LoginActivity::class.java.name, it.component!!.className); assertTrue(it.getBooleanExtra("manage_providers", false)) }
        click(a, R.id.manageDevices)
        assertEquals(ManageDevicesActivity::class.java.name, next().component!!.className)
        click(a, R.id.openMultiview)
        assertEquals(MultiviewActivity::class.java.name, next().component!!.className)
        click(a, R.id.logOut)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(Session.isConfigured(ctx))
        // Login is started with FLAG_ACTIVITY_CLEAR_TASK, so screens from the old session don't
        // stay on the back stack.
        next().let { assertEquals(LoginActivity::class.java.name, it.component!!.className); assertTrue(it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) }
        assertTrue(a.isFinishing)
        open().get().let { click(it, R.id.exitApp); assertTrue(it.isFinishing) }
        // Going back to the guide finishes without a result, so the caller takes no action.
        open().get().let { click(it, R.id.backToGuide); assertTrue(it.isFinishing); assertNull(result(it)) }
    }

    @Test
    fun proBannerShowsTheTrialOrProAndTheSupportIdCopies() {
        val a = open().get()
        // On a fresh install with no entitlement, the banner shows the 7-day trial.
        assertEquals("Pro trial: 7 days left", text(a, R.id.proStatusText))
        click(a, R.id.proStatusBanner)
        assertEquals(PaywallActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val id = text(a, R.id.supportIdValue)
        // The support id shown is RevenueCat's app user id, and copying puts it in the first clip
        // item.
        assertEquals(Purchases.sharedInstance.appUserID, id)
        click(a, R.id.supportIdCopy)
        assertEquals(id, (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // The test entitlement has to be loaded by refreshEntitlement before a new screen is
        // opened, or the banner would still show the trial. It is reset in finally so later tests
        // start without Pro.
        Purchases.sharedInstance.activeEntitlementsForTest = setOf("pro")
        try {
            runBlocking { BillingManager.refreshEntitlement(ctx) }
            val b = open().get()
            assertEquals("Dino IPTV Player Pro", text(b, R.id.proStatusText))
            // With Pro active, the banner has nothing to open, so its chevron is hidden.
            assertEquals(View.GONE, b.findViewById<View>(R.id.proStatusChevron).visibility)
        } finally {
            Purchases.sharedInstance.activeEntitlementsForTest = emptySet()
        }
    }

    @Test
    fun developerSectionOpensOnlyWithTheDeveloperPinAndItsSwitchesWork() {
        val a = open().get()
        val card = a.findViewById<View>(R.id.developerSectionCard)
        // A long press on the about row opens a PIN pad. A wrong PIN leaves the developer card
        // hidden, and only the developer PIN shows it.
        a.findViewById<View>(R.id.aboutApp).performLongClick(); idle()
        pin("1234")
        assertEquals(View.GONE, card.visibility)
        a.findViewById<View>(R.id.aboutApp).performLongClick(); idle()
        pin("6279")
        assertEquals(View.VISIBLE, card.visibility)
        try {
            // The paywall switch only shows the stored state: it can't be turned off.
            val paywall = a.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.paywallSwitch)
            assertTrue(paywall.isChecked)
            assertFalse(paywall.isEnabled)
            // Every listed row is clicked once. The asserts below give the resulting state of
            // each: the paywall stays on, the trial goes off, and the remaining switches turn on.
            listOf(R.id.paywallSwitch, R.id.trialSwitch, R.id.forceLockedSwitch, R.id.enforceDeviceLimit,
                R.id.networkStatistics, R.id.debugLogging).forEach { click(a, it) }
            assertTrue(BillingManager.isPaywallEnabled(ctx))
            assertFalse(BillingManager.isTrialActive(ctx))
            assertTrue(BillingManager.isDevForceLocked(ctx))
            assertTrue(DeviceManager.isLimitEnabled(ctx))
            assertTrue(FirebasePerformance.getInstance().isPerformanceCollectionEnabled)
            // The debug-logging row sets Media3's global log level, which is why finally sets it
            // back to LOG_LEVEL_ALL.
            assertEquals(MediaLog.LOG_LEVEL_WARNING, MediaLog.getLogLevel())
            // The readout redraws every frame, so the looper is not idled while it is on.
            a.findViewById<View>(R.id.fpsCounter).performClick()
            assertTrue(views(a.findViewById(android.R.id.content)).any { it is TextView && it.text.endsWith("FPS") })
            // The crash row throws from its click handler, so the exception reaches the test
            // directly.
            assertThrows(RuntimeException::class.java) { a.findViewById<View>(R.id.testCrashlytics).performClick() }
        } finally {
            // Turning the FPS readout off stops its per-frame redraw. Firebase collection and
            // Media3 logging are global, so they are reset here for later tests.
            a.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.fpsCounter).isChecked = false
            FirebasePerformance.getInstance().isPerformanceCollectionEnabled = false
            MediaLog.setLogLevel(MediaLog.LOG_LEVEL_ALL)
        }
    }
}
