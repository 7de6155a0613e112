package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith

import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.suspendCancellableCoroutine

/** Singleton wrapping RevenueCat for the one-time "Pro" unlock. */
object BillingManager {
    /** Store product id of the Pro unlock. */
    const val PRO_PRODUCT_ID = "pro_unlock"

    /** Entitlement configured in RevenueCat. */
    private const val ENTITLEMENT_ID = "pro"

    private const val PREFS = "dino_tv_billing"
    private const val KEY_IS_PRO = "is_pro"
    private const val KEY_PAYWALL_ENABLED = "paywall_enabled"
    private const val KEY_DEV_FORCE_LOCKED = "dev_force_locked"
    private const val KEY_LAST_UNLOCKED = "last_effectively_unlocked"

    /** Anchor (epoch ms) of the trial. */
    private const val KEY_TRIAL_START = "trial_start_ms"

    /** Monotonic watermark: the greatest "now" (epoch ms) this app has observed. Trial checks read
     *  `max(System.currentTimeMillis(), watermark)`, so a device clock rolled backwards cannot
     *  extend the trial. */
    private const val KEY_TRIAL_WATERMARK = "trial_watermark_ms"

    /** Whether the 7-day trial grants access. */
    private const val KEY_TRIAL_ENABLED = "trial_enabled"

    /** Length of the trial window: 7 days from [KEY_TRIAL_START]. */
    private const val TRIAL_DURATION_MS = 7L * 24 * 60 * 60 * 1000

    private const val REVENUECAT_PUBLIC_SDK_KEY = "goog_REVENUECAT_PUBLIC_SDK_KEY"

    /**
     * Configures RevenueCat and refreshes the cached entitlement flag. Safe to call repeatedly;
     * RevenueCat is left unconfigured if the SDK key is unset.
     */
    fun initialize(context: Context) {
        // The listener captures the application context, so an Activity passed in is not retained.
        val app = context.applicationContext
        if (!Purchases.isConfigured) {
            // Any key lacking the "goog_" prefix, or still holding the template text, leaves
            // RevenueCat unconfigured.
            if (!REVENUECAT_PUBLIC_SDK_KEY.startsWith("goog_") ||
                REVENUECAT_PUBLIC_SDK_KEY.contains("YOUR_REVENUECAT_KEY")
            ) {
                Log.w("BillingManager", "RevenueCat key not set — purchases disabled until REVENUECAT_PUBLIC_SDK_KEY is filled in.")
            } else {
                Purchases.logLevel = LogLevel.WARN
                Purchases.configure(
                    PurchasesConfiguration.Builder(app, REVENUECAT_PUBLIC_SDK_KEY).build()
                )
                Purchases.sharedInstance.updatedCustomerInfoListener =
                    UpdatedCustomerInfoListener { customerInfo ->
                        val active = customerInfo.entitlements[ENTITLEMENT_ID]?.isActive == true
                        // This listener only ever sets the cached flag to true; a lapsed
                        // entitlement is cleared only by the reconcile, restore, refresh or
                        // purchase paths.
                        if (active) setCached(app, true)
                    }
            }
        }
        // Reconciliation is asynchronous. The sync below uses the cached flag as it stands now,
        // and the callbacks re-sync once server data arrives.
        reconcileProOnLaunch(app)
        // Anchor + checkpoint the trial clock, then clear hidden items if access just ended.
        ensureTrialStarted(app)
        syncFeatureAccessOnAccessChange(app)
    }

    /** When access changes from unlocked to locked, clears the hidden channels and groups;
     *  records the last observed access state. */
    fun syncFeatureAccessOnAccessChange(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = isEffectivelyUnlocked(context)
        val wasLastObserved = prefs.getBoolean(KEY_LAST_UNLOCKED, false)
        // Hidden lists are cleared only on an unlocked-to-locked transition. The stored default is
        // false, so a fresh install never clears anything.
        if (wasLastObserved && !now) {
            HiddenChannelsStore.replaceAll(context, emptyList())
            HiddenGroupsStore.replaceAll(context, emptyList())
        }
        // Only write when the state actually changed.
        if (wasLastObserved != now) {
            // This stores the new state so the clearing above happens once per transition, not on
            // every call while locked.
            prefs.edit().putBoolean(KEY_LAST_UNLOCKED, now).apply()
        }
    }

    /**
     * Logs RevenueCat in with the signed-in Firebase uid when the app-user id differs,
     * then reconciles the entitlement.
     */
    private fun reconcileProOnLaunch(context: Context) {
        if (!Purchases.isConfigured) return
        val uid = CloudSyncManager.currentUser()?.uid
        // If reading the id throws, the result is null, which differs from any uid and so forces a
        // login attempt.
        val currentAppUserId = runCatching { Purchases.sharedInstance.appUserID }.getOrNull()
        if (uid != null && currentAppUserId != uid) {
            Purchases.sharedInstance.logInWith(
                appUserID = uid,
                onError = { reconcileEntitlement(context) },
                onSuccess = { _, _ -> reconcileEntitlement(context) }
            )
        } else {
            reconcileEntitlement(context)
        }
    }

    /** Fetch customer info, reconcile the entitlement, then re-apply access. Falls back to a
     *  restore when the entitlement is not active. No-op without RevenueCat. */
    private fun reconcileEntitlement(context: Context) {
        if (!Purchases.isConfigured) return
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = { },
            onSuccess = { info ->
                // Advance the watermark from the server response date.
                advanceWatermark(context, info.requestDate.time)
                applyTrialAnchorFromInfo(context, info)
                val proActive = info.entitlements[ENTITLEMENT_ID]?.isActive == true
                if (proActive) {
                    // Only the active case writes true here. A false result is written only after
                    // the restore below confirms it.
                    setCached(context, true)
                    syncFeatureAccessOnAccessChange(context)
                } else {
                    // Restore is the fallback for a purchase not yet linked to this app-user id.
                    // Its result overwrites the cached flag, including with false.
                    Purchases.sharedInstance.restorePurchasesWith(
                        onError = { },
                        onSuccess = { restored ->
                            advanceWatermark(context, restored.requestDate.time)
                            val restoredPro = restored.entitlements[ENTITLEMENT_ID]?.isActive == true
                            setCached(context, restoredPro)
                            syncFeatureAccessOnAccessChange(context)
                        }
                    )
                }
            }
        )
    }

    /** Moves the trial anchor back to RevenueCat's `firstSeen` when that instant is earlier
     *  than the current anchor. */
    private fun applyTrialAnchorFromInfo(context: Context, info: CustomerInfo) {
        if (!isTrialEnabled(context)) return
        val serverStartMs = info.firstSeen.time
        // The anchor only moves earlier. A zero or later `firstSeen` is ignored, so server data
        // can shorten the trial but never extend it past the local anchor.
        if (serverStartMs <= 0 || serverStartMs >= trialStartMs(context)) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_TRIAL_START, serverStartMs).apply()
    }

    /** Called after a login so the gate reflects the signed-in account. */
    fun reconcileAfterLogin(context: Context) = reconcileEntitlement(context)

    /** Whether the Pro paywall is enforced. Defaults to on. */
    fun isPaywallEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PAYWALL_ENABLED, true)

    fun setPaywallEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAYWALL_ENABLED, enabled).apply()
    }

    /** Whether the 7-day trial grants access. Defaults to on. */
    fun isTrialEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_TRIAL_ENABLED, true)

    fun setTrialEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_TRIAL_ENABLED, enabled).apply()
        if (enabled) {
            // Enabling only anchors the trial if no anchor exists. Unlike `devSetTrialActive`, it
            // does not restart an existing one.
            ensureTrialStarted(context)
        }
    }

    /** Enables or disables the trial; enabling restarts it from now. */
    fun devSetTrialActive(context: Context, active: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_TRIAL_ENABLED, active).apply()
        if (active) {
            val now = System.currentTimeMillis()
            // Resetting the watermark to now lets a restarted trial run its full length even if an
            // earlier watermark is later than the current clock.
            prefs.edit().putLong(KEY_TRIAL_START, now).putLong(KEY_TRIAL_WATERMARK, now).apply()
        }
        syncFeatureAccessOnAccessChange(context)
    }

    private fun firstInstallTimeMs(context: Context): Long =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Throwable) {
            0L
        }

    /** Stored trial anchor; on first use anchors to the install time (or now) and persists it. */
    private fun trialStartMs(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getLong(KEY_TRIAL_START, 0L)
        // A stored value of 0 means no anchor has been persisted yet.
        if (stored > 0L) return stored
        // If the install time is unavailable (0), the anchor falls back to the current time.
        val start = firstInstallTimeMs(context).takeIf { it > 0L } ?: System.currentTimeMillis()
        prefs.edit().putLong(KEY_TRIAL_START, start).apply()
        return start
    }

    fun ensureTrialStarted(context: Context) {
        if (!isTrialEnabled(context)) return
        // This is called for its side effect of persisting the anchor on first use.
        trialStartMs(context)
        checkpointTrialClock(context)
    }

    private fun trialWatermarkMs(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_TRIAL_WATERMARK, 0L)

    private fun advanceWatermark(context: Context, candidateMs: Long) {
        // Non-positive candidates, such as a missing server date, are ignored.
        if (candidateMs <= 0L) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The watermark only ever increases.
        if (candidateMs > prefs.getLong(KEY_TRIAL_WATERMARK, 0L)) {
            prefs.edit().putLong(KEY_TRIAL_WATERMARK, candidateMs).apply()
        }
    }

    private fun monotonicNowMs(context: Context): Long =
        maxOf(System.currentTimeMillis(), trialWatermarkMs(context))

    fun checkpointTrialClock(context: Context) {
        advanceWatermark(context, System.currentTimeMillis())
    }

    fun isTrialActive(context: Context): Boolean {
        if (!isTrialEnabled(context)) return false
        val start = trialStartMs(context)
        if (start <= 0L) return false
        // Example: the anchor is day 0 and the watermark is at day 8. Rolling the device clock
        // back to day 3 still reads as day 8, so the trial stays over.
        return monotonicNowMs(context) < start + TRIAL_DURATION_MS
    }

    fun trialDaysRemaining(context: Context): Int {
        if (!isTrialActive(context)) return 0
        val remainingMs = trialStartMs(context) + TRIAL_DURATION_MS - monotonicNowMs(context)
        // Any partial day rounds up. For example, 1 ms left gives 1, and 6 days plus 1 hour left
        // gives 7. Zero only appears once the trial has ended.
        return ceil(remainingMs.toDouble() / 86_400_000L).toInt().coerceAtLeast(0)
    }

    fun isEffectivelyUnlocked(context: Context): Boolean =
        isProUnlockedCached(context) || isTrialActive(context)

    /**
     * With the paywall off, every user has access regardless of purchase or trial.
     */
    fun hasProAccess(context: Context): Boolean =
        !isPaywallEnabled(context) || isEffectivelyUnlocked(context)

    /** Support id the user can read back: the RevenueCat app-user id, or empty. */
    fun supportId(): String =
        try {
            // Returns an empty string when RevenueCat is unconfigured or reading the id throws.
            if (Purchases.isConfigured) Purchases.sharedInstance.appUserID else ""
        } catch (e: Throwable) {
            ""
        }

    fun isDevForceLocked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DEV_FORCE_LOCKED, false)

    fun setDevForceLocked(context: Context, locked: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEV_FORCE_LOCKED, locked).apply()
        syncFeatureAccessOnAccessChange(context)
    }

    fun isProUnlockedCached(context: Context): Boolean {
        // The force lock masks the cached flag without clearing it, so unlocking restores the
        // previous Pro state.
        if (isDevForceLocked(context)) return false
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_IS_PRO, false)
    }

    private fun setCached(context: Context, unlocked: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_IS_PRO, unlocked).apply()
    }

    /** Fetches customer info, updates the cached flag and returns the cached Pro state. */
    suspend fun refreshEntitlement(context: Context): Boolean = suspendCancellableCoroutine { cont ->
        if (!Purchases.isConfigured) {
            // The continuation is resumed only while active, because resuming one that is already
            // cancelled or resumed would fail.
            if (cont.isActive) cont.resume(isProUnlockedCached(context))
        } else {
            Purchases.sharedInstance.getCustomerInfoWith(
                onError = {
                    if (cont.isActive) cont.resume(isProUnlockedCached(context))
                },
                onSuccess = { info ->
                    setCached(context, info.entitlements[ENTITLEMENT_ID]?.isActive == true)
                    if (cont.isActive) cont.resume(isProUnlockedCached(context))
                }
            )
        }
    }

    /** [onResult] receives the cached Pro state once the flow ends, false when it could not run. */
    fun launchPurchaseFlow(activity: Activity, onResult: (Boolean) -> Unit) {
        if (!Purchases.isConfigured) return onResult(false)
        Purchases.sharedInstance.getOfferingsWith(
            onError = { onResult(false) },
            onSuccess = { offerings ->
                val pkg = selectProPackage(offerings) ?: return@getOfferingsWith onResult(false)
                Purchases.sharedInstance.purchaseWith(
                    PurchaseParams.Builder(activity, pkg).build(),
                    onError = { error, _ ->
                        if (error.code == PurchasesErrorCode.ProductAlreadyPurchasedError) {
                            // If the product is already owned, a restore refreshes the cached flag.
                            restorePurchases(activity, onResult)
                        } else onResult(false)
                    },
                    onSuccess = { _, info ->
                        setCached(activity, info.entitlements[ENTITLEMENT_ID]?.isActive == true)
                        onResult(isProUnlockedCached(activity))
                    }
                )
            }
        )
    }

    fun restorePurchases(context: Context, callback: (Boolean) -> Unit) {
        if (!Purchases.isConfigured) {
            // Without RevenueCat the callback runs synchronously with the cached state.
            callback(isProUnlockedCached(context))
            return
        }
        Purchases.sharedInstance.restorePurchasesWith(
            onError = { callback(isProUnlockedCached(context)) },
            onSuccess = { info ->
                setCached(context, info.entitlements[ENTITLEMENT_ID]?.isActive == true)
                callback(isProUnlockedCached(context))
            }
        )
    }

    /** Formatted price of the Pro package, or null when unavailable. */
    fun queryProUnlockPrice(context: Context, callback: (String?) -> Unit) {
        if (!Purchases.isConfigured) {
            callback(null)
            return
        }
        Purchases.sharedInstance.getOfferingsWith(
            onError = { callback(null) },
            onSuccess = { offerings ->
                callback(selectProPackage(offerings)?.product?.price?.formatted)
            }
        )
    }

    /** The current offering's Pro package, else its first package, else the first package of
     *  any offering. */
    private fun selectProPackage(offerings: Offerings): Package? {
        val packages = offerings.current?.availablePackages
        // Only the part before ':' is compared, so an id like "pro_unlock:suffix" still matches.
        return packages?.firstOrNull { it.product.id.substringBefore(":") == PRO_PRODUCT_ID }
            ?: packages?.firstOrNull()
            ?: offerings.all.values.flatMap { it.availablePackages }.firstOrNull()
    }

    /** Runs [onUnlocked] when access is granted; otherwise opens the paywall for [featureName]. */
    fun requireProOrPrompt(activity: Activity, featureName: String, onUnlocked: () -> Unit) {
        // This applies the same rule as `hasProAccess`.
        if (isPaywallEnabled(activity) && !isEffectivelyUnlocked(activity)) {
            activity.startActivity(Intent(activity, PaywallActivity::class.java).putExtra("feature", featureName))
            return
        }
        onUnlocked()
    }
}
