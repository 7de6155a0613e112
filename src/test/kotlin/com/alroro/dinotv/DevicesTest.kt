/*
 * Tests the device limit against one signed-in account's userSync document, which each test starts
 * with four listed devices, d1 to d4. Tests register the current device through DeviceManager,
 * drive ManageDevicesActivity and then read the stored fields back from the document.
 * DeviceManager answers through callbacks, so every call is followed by idling the main looper
 * before anything is asserted. asDevice switches which device id the app reports, so one test can
 * act as several devices.
 */
package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var doc: com.google.firebase.firestore.DocumentReference

    @Before
    fun account() {
        // Each test gets an empty folder for the document store, so nothing written by an earlier
        // test or run is read back.
        System.setProperty("dinotv.firestore.dir", tmp.newFolder().path)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("dino@localhost", null))
        doc = FirebaseFirestore.getInstance().collection("userSync").document(FirebaseAuth.getInstance().currentUser!!.uid)
        val others = (1..4).map { "d$it" }
        // merge keeps any other fields the document already has and replaces only these two.
        doc.set(mapOf("deviceIds" to others, "deviceMeta" to others.associateWith { mapOf("name" to "TV $it", "platform" to "Android", "lastSeen" to 1L) }), SetOptions.merge())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The store's tasks complete before get() returns, so result can be read at once without
     * waiting.
     */
    private fun stored(field: String) = doc.get().result.get(field)
    private fun asDevice(id: String) = app.getSharedPreferences("dino_tv_device", Context.MODE_PRIVATE).edit().putString("device_id", id).apply()

    private fun register(): DeviceManager.Result {
        var result: DeviceManager.Result? = null
        DeviceManager.registerThisDevice(app) { result = it }
        idle()
        // The !! fails the test if the callback has not run by the time the looper is idle.
        return result!!
    }

    /**
     * Parents come before their children, so first() returns the top-most text on the screen.
     */
    private fun views(v: View): List<TextView> =
        (if (v is TextView) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Matching by prefix lets a label find a row whose text goes on past it, such as a device name
     * followed by its details.
     */
    private fun tap(a: Activity, text: String) = views(a.window.decorView).first { it.text.startsWith(text) }.performClick().also { idle() }

    @Test
    fun limitReachedThenRemoveOneAutoBackupAndUnpaidSlot() {
        BillingManager.initialize(app)
        DeviceManager.setLimitEnabled(app, true)
        // With the limit on and all four listed devices, this device is expected to be refused.
        assertEquals(DeviceManager.Result.LimitReached, register())

        val screen = Robolectric.buildActivity(ManageDevicesActivity::class.java).setup().get()
        idle()
        assertEquals("4 of 4 devices on this account", views(screen.window.decorView).first().text)
        tap(screen, "TV d2")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("d1", "d3", "d4"), stored("deviceIds"))

        // Removing d2 left three devices, so the same device is now expected to fit.
        assertEquals(DeviceManager.Result.Ok, register())
        tap(screen, "Use this device for automatic backups")
        assertEquals(DeviceManager.deviceId(app), stored("autoBackupDeviceId"))
        assertTrue(views(screen.window.decorView).any { "(this device)\nAndroid" in it.text })
        assertTrue(views(screen.window.decorView).any { it.text == "This device runs automatic backups" })

        tap(screen, "Buy an extra device slot")
        assertEquals("Store not available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun slotsCountIncludedPlusPurchasedAndListedDevicesStay() {
        doc.set(mapOf("purchasedSlots" to 1L), SetOptions.merge())
        asDevice("d5")
        assertEquals(DeviceManager.Result.Ok, register())
        // d5 is the first device to register with no auto-backup device set, so the role is
        // expected to go to it.
        assertEquals("d5", stored("autoBackupDeviceId"))
        asDevice("d6")
        // Four seeded devices plus d5 are expected to fill all five slots, so d6 is turned away.
        assertEquals(DeviceManager.Result.LimitReached, register())

        var limit = 0
        DeviceManager.listDevices(app) { _, l -> limit = l }
        idle()
        // The expected 5 is the included slots plus the one purchased.
        assertEquals(5, limit)

        // Fewer slots than listed devices: a listed one is still re-admitted, none evicted.
        doc.set(mapOf("purchasedSlots" to 0L), SetOptions.merge())
        asDevice("d5")
        assertEquals(DeviceManager.Result.Ok, register())

        // Removing the auto-backup device frees the role; the next listed device to register claims it.
        DeviceManager.removeDevice(app, "d5") { _, _ -> }
        idle()
        // An empty string, not a missing field, marks that no device holds the role.
        assertEquals("", stored("autoBackupDeviceId"))
        asDevice("d1")
        assertEquals(DeviceManager.Result.Ok, register())
        assertEquals("d1", stored("autoBackupDeviceId"))
    }
}
