package com.alroro.dinotv

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @get:Rule val store = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val uid get() = FirebaseAuth.getInstance().currentUser!!.uid
    private val doc get() = FirebaseFirestore.getInstance().collection("userSync").document(uid)
    private val payload get() = doc.get().result.getString("payload")!!

    @Before fun cleanStart() {
        System.setProperty("dinotv.firestore.dir", store.root.path)
        FirebaseAuth.getInstance().signOut()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun answer(text: String?) {
        text?.let { t -> field(dialog().window!!.decorView)!!.setText(t) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }
    private fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    /** Answers the Google account chooser [activity] started: [email] picked, or null for cancelled. */
    private fun choose(activity: Activity, email: String?) {
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, if (email != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            chooser.takeIf { email != null }?.putExtra("email", email))
        idle()
    }

    /** The login screen's "Restore from backup", signing in with Google ([email] null: cancelled) or Apple. */
    private fun restoreFromLogin(email: String? = "tester@localhost", apple: Boolean = false): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.restoreFromBackup).performClick()
        dialog().listView.performItemClick(null, if (apple) 1 else 0, 0); idle()
        if (!apple) choose(login, email)
        return login
    }

    private fun signIn() = CloudSyncManager.handleSignInResult(app, CloudSyncManager.signInClient(app)!!.signInIntent) { _, _ -> }.also { idle() }

    private fun backup(): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>? = null
        CloudSyncManager.backupNow(app) { ok, msg -> result = ok to msg }; idle()
        return result!!
    }

    private fun fillDevice() {
        ProviderProfileStore.activate(app, ProviderProfileStore.addOrUpdate(app,
            ProviderProfile("p1", "Home", "xtream", "http://127.0.0.1:8080", "dino", "roar123")))
        MediaServerProfileStore.addOrUpdate(app, MediaServerProfile("m1", "jellyfin", "Den", "http://127.0.0.1:8096"))
        PlexAccountStore.saveToken(app, "plxacct-d1n0-roar")
        FavoritesStore.setIds(app, setOf(11, 12))
        FavoriteOrderStore.save(app, listOf(12, 11))
        FavoriteCollectionsStore.setIds(app, "Sports", setOf(12))
        HiddenChannelsStore.restoreNames(app, setOf("shopping tv"))
        HiddenGroupsStore.restoreNames(app, setOf("adult"))
        app.getSharedPreferences("dino_tv_ui", 0).edit().putFloat("guide_font_scale", 1.25f).commit()
        app.getSharedPreferences("dino_tv_theme", 0).edit().putString("theme_id", "forest").commit()
    }

    @Test fun signInFromLoginShowsAccountAndCancelIsSilent() {
        restoreFromLogin(email = null)
        assertNull(ShadowToast.getLatestToast())
        assertFalse(CloudSyncManager.isSignedIn())
        restoreFromLogin()
        assertEquals("tester@localhost", CloudSyncManager.accountEmail())
        assertTrue(ShadowToast.showedToast("Signed in as tester@localhost"))
        FirebaseAuth.getInstance().signOut()
        restoreFromLogin(apple = true)
        assertEquals("tester@localhost", CloudSyncManager.accountEmail())
    }

    @Test fun signInWithDeviceLimitOnRegistersThisDevice() {
        DeviceManager.setLimitEnabled(app, true)
        restoreFromLogin()
        assertEquals(listOf(DeviceManager.deviceId(app)), doc.get().result.get("deviceIds"))
    }

    @Test fun backupFromSettingsAsksPasscodeFirstAndShowsStatus() {
        fillDevice()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.cloudSignInRow).performClick()
        choose(settings, "tester@localhost")
        settings.findViewById<View>(R.id.cloudBackupRow).performClick()
        answer("ab ")
        assertTrue(ShadowToast.showedToast("Use at least 4 characters."))
        settings.findViewById<View>(R.id.cloudBackupRow).performClick()
        answer("roar1"); answer(null)
        assertTrue(ShadowToast.showedToast("Backed up."))
        assertTrue(SyncCrypto.isEncrypted(payload) && !payload.contains("roar123"))
        assertTrue(settings.findViewById<TextView>(R.id.cloudSyncStatus).text.startsWith("tester@localhost · last backup"))
        val first = payload
        settings.findViewById<View>(R.id.cloudBackupRow).performClick(); idle() // passcode known: no prompt
        assertTrue(first != payload)
    }

    @Test fun restoreOnFreshInstallBringsEverythingBackAndRefusesWrongPasscode() {
        fillDevice(); signIn(); SyncCrypto.savePasscode(app, "roar1"); backup()
        // Fresh install: no preferences, no session.
        app.dataDir.resolve("shared_prefs").list()!!.forEach { app.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit() }
        FirebaseAuth.getInstance().signOut()
        FavoritesStore.setIds(app, setOf(5))
        val login = restoreFromLogin()
        answer("wrong")
        assertTrue(dialog().isShowing) // asked again
        assertEquals(setOf(5), FavoritesStore.ids(app))
        answer("roar1")
        assertEquals(MobileGuideActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("http://127.0.0.1:8080/", Session.server(app))
        assertEquals("p1", ProviderProfileStore.activeId(app))
        assertEquals("m1", MediaServerProfileStore.all(app).single().id)
        assertEquals("plxacct-d1n0-roar", PlexAccountStore.token(app))
        assertEquals(setOf(11, 12), FavoritesStore.ids(app))
        assertEquals(listOf(12, 11), FavoriteOrderStore.get(app))
        assertEquals(setOf(12), FavoriteCollectionsStore.ids(app, "Sports"))
        assertEquals(setOf("shopping tv"), HiddenChannelsStore.hiddenNames(app))
        assertEquals(setOf("adult"), HiddenGroupsStore.hiddenNames(app))
        assertEquals(1.25f, app.getSharedPreferences("dino_tv_ui", 0).getFloat("guide_font_scale", 0f))
        assertEquals("forest", app.getSharedPreferences("dino_tv_theme", 0).getString("theme_id", null))
    }

    @Test fun leavingTheAppBacksUpSilentlyWithCooldown() {
        fillDevice(); signIn(); SyncCrypto.savePasscode(app, "roar1"); backup()
        val first = payload
        FavoritesStore.setIds(app, setOf(99))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Robolectric.buildActivity(LoginActivity::class.java).setup().pause().stop(); idle()
        val second = payload
        assertTrue(second != first && SyncCrypto.decrypt(second, "roar1", doc.get().result.getString("encSalt")!!)!!.contains("[99]"))
        Robolectric.buildActivity(LoginActivity::class.java).setup().pause().stop(); idle()
        assertEquals(second, payload)
    }

    @Test fun autoBackupOnlyWhenSignedInInitialisedUnlockedAndAutoDevice() {
        signIn(); SyncCrypto.savePasscode(app, "roar1")
        val account = doc
        var last: String? = null
        fun backedUp(): Boolean {
            CloudSyncManager.backupSilentIfEligible(app); idle()
            return account.get().result.getString("payload").let { (it != last).also { _ -> last = it } }
        }
        assertFalse(backedUp()) // no backup or restore on this device yet
        backup(); last = payload
        doc.set(mapOf("autoBackupDeviceId" to "another-device"), SetOptions.merge())
        assertFalse(backedUp())
        doc.set(mapOf("autoBackupDeviceId" to DeviceManager.deviceId(app)), SetOptions.merge())
        assertTrue(backedUp())
        FirebaseAuth.getInstance().signOut()
        assertFalse(backedUp())
        signIn(); app.getSharedPreferences("dino_tv_billing", 0).edit().putLong("trial_start_ms", 1L).commit() // trial long over, unpaid
        assertFalse(backedUp())
    }

    @Test fun legacyPlainBackupRestoresThenMergesIntoEncryptedOneUnderSamePasscodeOnly() {
        signIn()
        doc.set(mapOf("payload" to """{"plexToken":"legacy-token","favorites":[7],"custom":"kept"}"""), SetOptions.merge())
        var restored: Boolean? = null
        CloudSyncManager.restoreNow(app) { ok, _ -> restored = ok }; idle()
        assertEquals(true, restored)
        assertEquals(setOf(7), FavoritesStore.ids(app))
        PlexAccountStore.clear(app); FavoritesStore.setIds(app, setOf(8))
        SyncCrypto.savePasscode(app, "roar1")
        assertEquals(true to null, backup())
        val merged = JSONObject(SyncCrypto.decrypt(payload, "roar1", doc.get().result.getString("encSalt")!!)!!)
        assertEquals("legacy-token", merged.getString("plexToken"))
        assertEquals("kept", merged.getString("custom"))
        assertEquals(8, merged.getJSONArray("favorites").getInt(0))
        val sealed = payload
        SyncCrypto.savePasscode(app, "other")
        assertTrue(SyncPasscodeDialogs.isPasscodeError(backup().second))
        assertEquals(sealed, payload)
    }

    @Test fun syncCryptoRoundTripAndWrongKey() {
        val salt = SyncCrypto.newSalt()
        val sealed = SyncCrypto.encrypt("""{"a":"ü"}""", "roar1", salt)
        assertTrue(SyncCrypto.isEncrypted(sealed))
        assertFalse(SyncCrypto.isEncrypted("""{"a":1}"""))
        assertTrue(sealed != SyncCrypto.encrypt("""{"a":"ü"}""", "roar1", salt))
        assertEquals("""{"a":"ü"}""", SyncCrypto.decrypt(sealed, "roar1", salt))
        assertNull(SyncCrypto.decrypt(sealed, "roar2", salt))
        assertNull(SyncCrypto.decrypt(sealed, "roar1", SyncCrypto.newSalt()))
        assertNull(SyncCrypto.decrypt(sealed.dropLast(4) + "AAA=", "roar1", salt))
    }
}
