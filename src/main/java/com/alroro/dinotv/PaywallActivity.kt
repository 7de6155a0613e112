/*
 * Builds the Pro upsell screen: a feature table with the requesting feature first and highlighted,
 * a purchase button priced by the store, restore and close buttons, and a footer with the trial
 * state and support ID. Purchase and restore both report through BillingManager callbacks into
 * onBillingResult, which either shows the given failure text or syncs feature access, thanks the
 * user and closes the screen.
 */
package com.alroro.dinotv

import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityPaywallBinding

/** The Pro upsell: what Pro unlocks, its price, purchase and restore. Optional extra "feature"
 *  names the gate that opened it; that feature heads the table. */
class PaywallActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPaywallBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivityPaywallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The requested feature goes first and distinct() then drops its later copy in FEATURES;
        // e.g. asked "VOD" gives VOD, Multiple playlists, Favorites and so on, with VOD drawn bold
        // in the accent colour. A missing extra leaves FEATURES in their listed order with nothing
        // highlighted.
        val asked = intent.getStringExtra("feature")
        (listOfNotNull(asked) + FEATURES).distinct().forEach { feature ->
            binding.featureTable.addView(TextView(this).apply {
                text = "✓  $feature"
                textSize = 16f
                setPadding(0, 8, 0, 8)
                setTextColor(themeColor(if (feature == asked) R.attr.tAccent else R.attr.tTextPrimary))
                if (feature == asked) setTypeface(typeface, Typeface.BOLD)
            })
        }

        // Without a price (store unreachable) the button keeps its layout text.
        BillingManager.queryProUnlockPrice(this) { price ->
            if (price != null) binding.paywallCta.text = "Unlock Pro · $price"
        }
        binding.paywallCta.setOnClickListener {
            BillingManager.launchPurchaseFlow(this) { unlocked -> onBillingResult(unlocked, "The purchase did not complete.") }
        }
        binding.paywallRestore.setOnClickListener {
            BillingManager.restorePurchases(this) { unlocked -> onBillingResult(unlocked, "Nothing to restore.") }
        }
        binding.paywallClose.setOnClickListener { finish() }

        // Pluralises the count: 1 gives "1 day left", 3 gives "3 days left"; zero or less shows
        // the ended message.
        val days = BillingManager.trialDaysRemaining(this)
        val trial = if (days > 0) "Free trial: $days day${if (days == 1) "" else "s"} left" else "Your free trial has ended"
        val supportId = BillingManager.supportId()
        // A blank support ID is left out, so the footer then holds only the trial line.
        binding.paywallFooter.text = if (supportId.isBlank()) trial else "$trial\nSupport ID: $supportId"
    }

    private fun onBillingResult(unlocked: Boolean, failure: String) {
        // On failure nothing is synced and the screen stays open, so the user can try again or
        // restore.
        if (!unlocked) {
            Toast.makeText(this, failure, Toast.LENGTH_LONG).show()
            return
        }
        // Feature access is synced before the thank-you toast and finish, so it has run by the
        // time this screen closes.
        BillingManager.syncFeatureAccessOnAccessChange(this)
        Toast.makeText(this, "Pro unlocked. Thank you!", Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        /** Names as the gates pass them to BillingManager.requireProOrPrompt. */
        private val FEATURES = listOf(
            "Multiple playlists", "VOD", "Favorites", "Manage Channels",
            "Multiview", "Channel surfing", "Plex/Emby integration"
        )
    }
}
