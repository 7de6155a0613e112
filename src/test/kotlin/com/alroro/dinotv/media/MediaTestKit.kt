package com.alroro.dinotv.media

import com.alroro.dinotv.*

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.stubs.JellyfinStubServer
import com.alroro.dinotv.stubs.PlexStubServer
import com.alroro.dinotv.stubs.PlexTvStubServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Media server stand-ins shared by the media tests (and sandboxes, through system properties). */
object MediaStubs {
    private fun shared(key: String, end: String = "", start: () -> Int) = System.getProperty(key) ?: "http://127.0.0.1:${start()}$end".also { System.setProperty(key, it) }
    val pmsUrl = shared("dinotv.test.pms") { PlexStubServer().start(0) }
    /** On the port the build put in dinotv.plexTvBase, if any. */
    val plexTvUrl = shared("dinotv.test.plexTv", "/") { PlexTvStubServer(pmsUrl).start(System.getProperty("dinotv.plexTvBase")?.substringAfterLast(':')?.trim('/')?.toInt() ?: 0) }
        .also { System.setProperty("dinotv.plexTvBase", it) }
    val jfUrl = shared("dinotv.test.jellyfin") { JellyfinStubServer().start(0) }
}

fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(cls, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get()

/** Runs the main looper (advancing its clock by [stepMs]) until [cond] holds; IO coroutines run meanwhile. */
fun waitUntil(what: String, stepMs: Long = 100, steps: Int = 500, cond: () -> Boolean) {
    repeat(steps) {
        if (cond()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); Thread.sleep(20)
    }
    assertTrue("timed out: $what", cond())
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun View.texts(): List<String> = if (visibility != View.VISIBLE) emptyList() else
    listOfNotNull((this as? TextView)?.text?.toString()) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } }.orEmpty())

fun Activity.texts(): List<String> = window.decorView.texts()
fun Activity.shows(text: String) = texts().any { text in it }
fun <T : View> Activity.v(id: Int): T = findViewById(id)
fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

private fun RecyclerView.bound(pos: Int): View {
    val spec = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)
    measure(spec, spec); layout(0, 0, 20000, 20000)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Binds [pos] of the list and clicks (or long-presses) its row. */
fun RecyclerView.press(pos: Int, long: Boolean = false) {
    bound(pos).let { if (long) it.performLongClick() else it.performClick() }; idle()
}

/** The first text of every row (a poster's title). */
fun RecyclerView.titles(max: Int = 50): List<String> = (0 until minOf(max, adapter!!.itemCount)).map { i ->
    bound(i).let { it.findViewById<TextView>(R.id.title)?.text?.toString() ?: it.texts().first() } }

/** The list under the heading [title] in a rows container. */
fun ViewGroup.row(title: String): RecyclerView =
    getChildAt((0 until childCount).first { (getChildAt(it) as? TextView)?.text == title } + 1) as RecyclerView

fun deadPort() = java.net.ServerSocket(0).use { it.localPort }

/** This view and every view below it. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } }.orEmpty())

/** The text box of the latest dialog. */
fun dialogEdit(): android.widget.EditText = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<android.widget.EditText>().first()

/** Picks the row labelled [label] in the latest list dialog. */
fun pickInDialog(label: String) {
    val d: Dialog = ShadowDialog.getLatestDialog()
    val list: ListView = (d as? androidx.appcompat.app.AlertDialog)?.listView ?: (d as android.app.AlertDialog).listView
    val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
    list.performItemClick(null, pos, pos.toLong()); idle()
}

/** Presses button [which] (DialogInterface.BUTTON_*) of the latest dialog. */
fun pressDialogButton(which: Int) {
    val d: Dialog = ShadowDialog.getLatestDialog()
    ((d as? androidx.appcompat.app.AlertDialog)?.getButton(which) ?: (d as android.app.AlertDialog).getButton(which)).performClick(); idle()
}

/** Clicks the item titled [title] in the latest popup menu. */
fun pickInMenu(title: String) {
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item); idle()
}
