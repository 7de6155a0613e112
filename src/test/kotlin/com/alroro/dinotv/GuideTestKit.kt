package com.alroro.dinotv

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.alroro.dinotv.stubs.XtreamStubServer
import com.alroro.dinotv.stubs.loadStubData
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared steps of the guide tests: a provider on the Xtream stand-in, waiting on the app, reading the screen. */
internal object GuideTestKit {
    val app get() = RuntimeEnvironment.getApplication()
    private var server: XtreamStubServer? = null

    /** Logs into a fresh Xtream stand-in (serving [data]) as the login screen would and picks the guide [mode]. */
    fun provider(mode: String, data: JsonObject = loadStubData("xtream.json")): String {
        done()
        val port = XtreamStubServer(data).also { server = it }.start(0)
        Session.saveXtream(app, "http://127.0.0.1:$port", "dino", "roar123")
        GuideSessionCache.clear()
        ParentalControls.lockSession()
        DeviceProfile.setConfiguredMode(app, mode)
        return "http://127.0.0.1:$port/"
    }

    /**
     * For @After and each start: the shared player outlives Robolectric's per-test application, and
     * one an earlier test left behind can't be released any more, so it is only dropped.
     */
    fun done() {
        server?.stop()
        runCatching { PlayerSession.release() }.onFailure {
            listOf("player", "currentStreamId", "currentUrl").forEach { PlayerSession::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
    }

    fun ui(key: String, value: Any) = app.getSharedPreferences("dino_tv_ui", 0).edit().apply {
        if (value is Boolean) putBoolean(key, value) else putInt(key, value as Int)
    }.commit()

    /** Runs the main looper (advancing its clock) until [probe] answers non-null. */
    fun <T : Any> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Waits until [probe] gives [expected] (the screen updates asynchronously), then asserts it. */
    fun <T> settle(expected: T, probe: () -> T) {
        runCatching { waitFor("$expected") { probe().takeIf { it == expected } } }
        assertEquals(expected, probe())
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The first visible view under [root] whose text is [text]. */
    fun find(root: View, text: String): View? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    fun dialog(): AlertDialog = waitFor("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }

    /** Types [pin] on the PIN pad that is showing. */
    fun typePin(pin: String) {
        val pad = dialog().window!!.decorView
        pin.forEach { d -> (find(pad, d.toString()) as Button).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
