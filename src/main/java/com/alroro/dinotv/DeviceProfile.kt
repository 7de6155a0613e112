/*
 * Decides whether the app runs as phone, tablet or TV and routes to the matching guide screen.
 * effectiveMode is the single resolver: a stored phone, tablet or TV setting wins, otherwise the
 * hardware is checked, TV before tablet. Every intent and check below goes through it.
 */
package com.alroro.dinotv

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration

object DeviceProfile {
    const val PREFS = "dino_tv_device_profile"
    const val KEY_DEVICE_MODE = "device_mode"
    const val MODE_AUTO = "auto"
    const val MODE_PHONE = "phone"
    const val MODE_TABLET = "tablet"
    const val MODE_TV = "tv"

    /**
     * A missing key and a stored null both yield Auto.
     */
    fun configuredMode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_MODE, MODE_AUTO) ?: MODE_AUTO

    fun setConfiguredMode(context: Context, mode: String) {
        // Any other string throws IllegalArgumentException before anything is written.
        require(mode in setOf(MODE_AUTO, MODE_PHONE, MODE_TABLET, MODE_TV))
        // commit writes before returning, which blocks the calling thread.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_MODE, mode).commit()
    }

    /** Drops any stored device-mode override back to Auto. */
    fun resetToAuto(context: Context) = setConfiguredMode(context, MODE_AUTO)

    fun isPhysicalTv(context: Context): Boolean {
        val app = context.applicationContext
        val uiMode = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Either the current UI mode or the leanback feature is enough to count as TV.
        return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun isPhysicalTablet(context: Context): Boolean {
        // Never classify a leanback device as a touch tablet.
        if (isPhysicalTv(context)) return false
        // Smallest width ignores orientation, so a phone 411 dp wide stays a phone when rotated,
        // and a device whose short side is 600 dp counts as a tablet either way.
        return context.applicationContext.resources.configuration.smallestScreenWidthDp >= 600
    }

    /**
     * Auto, or any unknown stored string, falls through to detection.
     */
    fun effectiveMode(context: Context): String = when (val m = configuredMode(context)) {
        MODE_TV, MODE_PHONE, MODE_TABLET -> m
        else -> when {
            isPhysicalTv(context) -> MODE_TV
            isPhysicalTablet(context) -> MODE_TABLET
            else -> MODE_PHONE
        }
    }

    /** True when tablet-specific UI should be used even on phones. */
    fun shouldUseTabletUi(context: Context): Boolean = effectiveMode(context) == MODE_TABLET

    fun guideIntent(context: Context): Intent {
        val cls = when (effectiveMode(context)) {
            MODE_TV -> GuideActivity::class.java
            MODE_TABLET -> TabletGuideActivity::class.java
            else -> MobileGuideActivity::class.java
        }
        // CLEAR_TOP removes the activities above an existing instance of the target rather than
        // stacking another copy.
        return Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * TabletGuideActivity extends GuideActivity, so TV mode excludes it.
     */
    fun isCorrectGuideActivity(activity: Activity): Boolean {
        return when (effectiveMode(activity)) {
            MODE_TV -> activity is GuideActivity && activity !is TabletGuideActivity
            MODE_TABLET -> activity is TabletGuideActivity
            else -> activity is MobileGuideActivity
        }
    }

    fun launchCorrectGuide(activity: Activity, finishCurrent: Boolean = true) {
        // With SINGLE_TOP added to CLEAR_TOP, an existing instance receives onNewIntent instead of
        // being recreated.
        activity.startActivity(guideIntent(activity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        if (finishCurrent) activity.finish()
    }

    fun restartInCorrectGuide(activity: Activity) {
        // CLEAR_TASK with NEW_TASK empties the whole task, so the guide becomes its root;
        // overridePendingTransition(0, 0) suppresses the switch animation.
        activity.startActivity(guideIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.overridePendingTransition(0, 0)
        activity.finish()
    }
}
