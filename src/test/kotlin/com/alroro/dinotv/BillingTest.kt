package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val day = 86_400_000L
    private val billing get() = app.getSharedPreferences("dino_tv_billing", Context.MODE_PRIVATE)

    /** The install happened [daysAgo] days ago; the app then starts as DinoTvApplication starts it. */
    private fun installedDaysAgo(daysAgo: Double) {
        billing.edit().clear().apply()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - (daysAgo * day).toLong()
        BillingManager.initialize(app)
    }

    /** Runs a gate from a screen; returns the "feature" of the paywall it opened, or null if it let the user in. */
    private fun gate(feature: String): String? {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var opened = false
        BillingManager.requireProOrPrompt(activity, feature) { opened = true }
        val next = shadowOf(activity).nextStartedActivity
        if (opened) return null
        assertEquals(PaywallActivity::class.java.name, next.component?.className)
        return next.getStringExtra("feature")
    }

    @After
    fun unpay() {
        Purchases.sharedInstance.activeEntitlementsForTest = emptySet()
    }

    @Test
    fun trialOpensGatesThenPaywallAsksForTheFeature() {
        installedDaysAgo(6.9)
        assertNull(gate("Multiview"))
        assertEquals(1, BillingManager.trialDaysRemaining(app))

        installedDaysAgo(7.1)
        listOf("Plex/Emby integration", "Multiview", "Manage Channels", "VOD", "Favorites", "Channel surfing", "Multiple playlists")
            .forEach { assertEquals(it, gate(it)) }
        assertTrue(ProviderProfileStore.isRestrictedToOne(app))
    }

    @Test
    fun clockSetBackOrTrialSwitchDoesNotReopenTheTrial() {
        installedDaysAgo(3.0)
        // The app already saw day 8; the device clock was then set back to day 3.
        billing.edit().putLong("trial_watermark_ms", System.currentTimeMillis() + 5 * day).apply()
        assertFalse(BillingManager.isTrialActive(app))
        BillingManager.checkpointTrialClock(app)
        BillingManager.setTrialEnabled(app, true)
        BillingManager.initialize(app)
        assertFalse(BillingManager.hasProAccess(app))
        assertEquals("Favorites", gate("Favorites"))
    }

    @Test
    fun loginShowsTheProUpsellAfterTheTrialUntilPaid() {
        installedDaysAgo(8.0)
        Session.saveM3u(app, "file:///sdcard/playlist.m3u")
        /** What the launcher starts on its way to the guide, newest first. */
        fun launch(): List<String?> {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return generateSequence { shadowOf(login).nextStartedActivity }.map { it.component?.className }.toList()
        }
        // The paywall is started after the guide, so it opens over it.
        assertEquals(PaywallActivity::class.java.name, launch().first())
        Purchases.sharedInstance.activeEntitlementsForTest = setOf("pro")
        assertEquals(listOf(MobileGuideActivity::class.java.name), launch())
    }

    @Test
    fun paidUnlocksEveryGateAndLapseClearsHiddenLists() {
        installedDaysAgo(30.0)
        ProviderProfileStore.addOrUpdate(app, ProviderProfile("a", "A", "m3u"))
        ProviderProfileStore.addOrUpdate(app, ProviderProfile("b", "B", "m3u"))
        ProviderProfileStore.setFreeProviderId(app, "a")
        assertFalse(ProviderProfileStore.canUseProvider(app, "b"))

        Purchases.sharedInstance.activeEntitlementsForTest = setOf("pro")
        BillingManager.initialize(app)
        assertNull(gate("Channel surfing"))
        assertTrue(ProviderProfileStore.canUseProvider(app, "b"))
        HiddenChannelsStore.setHidden(app, 7, "News", true)

        // Force-locked masks the purchase (an unlocked-to-locked change) without forgetting it.
        BillingManager.setDevForceLocked(app, true)
        assertFalse(BillingManager.hasProAccess(app))
        assertTrue(HiddenChannelsStore.ids(app).isEmpty())
        BillingManager.setDevForceLocked(app, false)
        assertTrue(BillingManager.isProUnlockedCached(app))

        HiddenGroupsStore.setHidden(app, "3", "Sports", true)
        Purchases.sharedInstance.activeEntitlementsForTest = emptySet()
        BillingManager.initialize(app)
        assertEquals("VOD", gate("VOD"))
        assertTrue(HiddenGroupsStore.ids(app).isEmpty())
        BillingManager.setPaywallEnabled(app, false)
        assertNull(gate("VOD"))
    }

    @Test
    fun paywallShowsFeaturesFooterAndUnpaidOutcomes() {
        installedDaysAgo(8.0)
        val intent = Intent(app, PaywallActivity::class.java).putExtra("feature", "Multiview")
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, intent).setup().get()
        val rows = paywall.findViewById<android.widget.LinearLayout>(R.id.featureTable)
        assertEquals("✓  Multiview", (rows.getChildAt(0) as TextView).text)
        assertEquals(7, rows.childCount)
        assertEquals("Upgrade", paywall.findViewById<TextView>(R.id.paywallCta).text)
        val footer = paywall.findViewById<TextView>(R.id.paywallFooter).text.toString()
        assertEquals("Your free trial has ended\nSupport ID: " + Purchases.sharedInstance.appUserID, footer)

        paywall.findViewById<TextView>(R.id.paywallCta).performClick()
        assertEquals("The purchase did not complete.", ShadowToast.getTextOfLatestToast())
        paywall.findViewById<TextView>(R.id.paywallRestore).performClick()
        assertEquals("Nothing to restore.", ShadowToast.getTextOfLatestToast())
        assertFalse(paywall.isFinishing)

        Purchases.sharedInstance.activeEntitlementsForTest = setOf("pro")
        paywall.findViewById<TextView>(R.id.paywallRestore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(paywall.isFinishing)
        assertNull(gate("Multiview"))
    }
}
