/*
 * Starts process-wide services and installs activity-lifecycle hooks. On create it sets up
 * Firebase, resets the device mode to Auto, clears the continue-watching session preferences and
 * initializes billing, then registers two callback objects. One counts started activities to
 * detect the app leaving the foreground, then locks parental controls and attempts a throttled
 * cloud backup. The other gives every screen not on the denylist a theme-coloured, inset-padded
 * content view and a hidden status bar. The class also serves Coil as its ImageLoaderFactory,
 * supplying a shared loader with its own OkHttp timeouts and caches.
 */
package com.alroro.dinotv

import android.app.Application
import android.content.Context
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class DinoTvApplication : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Firebase runs before the reset below, so the device_profile crash key records the mode
        // stored from the previous run.
        initializeFirebase()
        // Always return to device-mode auto-detect on start.
        DeviceProfile.resetToAuto(this)
        // Clear the continue-watching session state on each process start.
        getSharedPreferences("continue_watching_session", Context.MODE_PRIVATE).edit().clear().apply()
        BillingManager.initialize(this)

        registerCloudSyncAutoBackup()
        registerEdgeToEdgeInsets()
    }

    /**
     * Activities are matched by simple class name, so a listed class that is renamed must be
     * renamed here too, and a subclass with another name is not excluded.
     */
    private val edgeToEdgeDenylist = setOf(
        "PlayerActivity", "MobileGuideActivity",
        "EmbyMovieDetailActivity",
        "EmbyItemDetailActivity", "EmbyAlbumDetailActivity", "EmbyArtistDetailActivity",
        "PlexMovieDetailActivity",
        "PlexShowDetailActivity", "PlexSeasonDetailActivity", "PlexCollectionDetailActivity",
        "PlexAlbumDetailActivity", "PlexArtistDetailActivity"
    )

    /** Backups happen only after the app has fully left the foreground, with a cooldown. */
    private fun registerCloudSyncAutoBackup() {
        registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            // Rises on every start and falls on every stop, so it reaches zero only when none of
            // the app's activities is started.
            private var startedActivities = 0
            private var lastAutoBackupElapsedMs = 0L
            override fun onActivityStarted(activity: android.app.Activity) { startedActivities++ }
            override fun onActivityStopped(activity: android.app.Activity) {
                startedActivities--
                if (startedActivities <= 0 && !activity.isChangingConfigurations) {
                    ParentalControls.lockSession()
                    // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or extend
                    // the cooldown.
                    val now = android.os.SystemClock.elapsedRealtime()
                    // At most one automatic backup every 15 s.
                    if (now - lastAutoBackupElapsedMs > 15_000L) {
                        lastAutoBackupElapsedMs = now
                        // The stamp is set before the call, so a backup that throws still starts
                        // the cooldown. runCatching keeps that exception out of the lifecycle
                        // callback.
                        runCatching { CloudSyncManager.backupSilentIfEligible(this@DinoTvApplication) }
                    }
                }
            }
            override fun onActivityCreated(a: android.app.Activity, s: android.os.Bundle?) {}
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, o: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
    }

    private fun registerEdgeToEdgeInsets() {
        registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {
                // Screens on the denylist keep their own window layout and get no background, bar
                // or inset handling.
                if (activity.javaClass.simpleName in edgeToEdgeDenylist) return

                val content = activity.findViewById<android.view.View>(android.R.id.content) ?: return

                // Resolve the theme background (tBg) so the content layer is always solid.
                val bg = android.util.TypedValue().let { tv ->
                    val resolved = activity.theme.resolveAttribute(R.attr.tBg, tv, true)
                    // A colour attribute can resolve to a resource reference, which is then looked
                    // up, or to an inline value held in data. If the theme lacks tBg, black is
                    // used.
                    if (resolved) {
                        if (tv.resourceId != 0) androidx.core.content.ContextCompat.getColor(activity, tv.resourceId)
                        else tv.data
                    } else android.graphics.Color.BLACK
                }
                content.setBackgroundColor(bg)
                // Luminance above 0.5 means a light background, so dark status-bar icons are
                // requested. Black gives 0 and therefore light icons.
                val isLightBar = androidx.core.graphics.ColorUtils.calculateLuminance(bg) > 0.5

                // Hide the status bar + apply theme-aware icon contrast on mount.
                runCatching {
                    val controller = WindowInsetsControllerCompat(activity.window, content)
                    controller.isAppearanceLightStatusBars = isLightBar
                    controller.hide(WindowInsetsCompat.Type.statusBars())
                    // A swipe from the edge shows the bars temporarily, after which they hide
                    // again.
                    controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }

                // Pad the content for system bars and display cutouts, while the background
                // still spans behind them.
                ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
                    val bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                    )
                    // Each side is padded by the largest of the combined insets on that side. For
                    // example, a 24 px status bar and a 48 px navigation bar give a top of 24 and
                    // a bottom of 48.
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                    // Returning CONSUMED stops these insets from reaching child views, so nothing
                    // inside is padded a second time.
                    WindowInsetsCompat.CONSUMED
                }
                // Asks for a fresh inset pass, because the listener is attached after the window
                // may already have dispatched its insets.
                ViewCompat.requestApplyInsets(content)
            }

            override fun onActivityResumed(activity: android.app.Activity) {
                // Checkpoint the trial clock.
                runCatching { BillingManager.checkpointTrialClock(activity) }
                // Re-hide the status bar on resume.
                if (activity.javaClass.simpleName in edgeToEdgeDenylist) return
                val content = activity.findViewById<android.view.View>(android.R.id.content) ?: return
                runCatching {
                    val controller = WindowInsetsControllerCompat(activity.window, content)
                    // Only the hide and the swipe behaviour are repeated; the background and the
                    // inset listener stay from onActivityCreated.
                    controller.hide(WindowInsetsCompat.Type.statusBars())
                    controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }

            override fun onActivityStarted(activity: android.app.Activity) = Unit
            override fun onActivityPaused(activity: android.app.Activity) = Unit
            override fun onActivityStopped(activity: android.app.Activity) = Unit
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) = Unit
            override fun onActivityDestroyed(activity: android.app.Activity) = Unit
        })
    }

    /**
     * allowHardware(false) makes Coil decode software bitmaps, which can be read pixel by pixel or
     * drawn on a software Canvas, at some memory cost.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .crossfade(true)
            .allowHardware(false)
            .okHttpClient {
                // The connect timeout is 15 s and the read timeout 20 s, the whole call is capped
                // at 30 s, and a failed connection is retried.
                OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .build()
            }
            .diskCache {
                // Holds 80 × 1024 × 1024 = 83,886,080 bytes under cacheDir/image_cache, which the
                // system may clear when storage runs low.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(80L * 1024 * 1024)
                    .build()
            }
            .memoryCache {
                // Capped at 15% of the memory available to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.15)
                    .build()
            }
            .build()

    private fun initializeFirebase() {
        // initializeApp returns null when no Firebase options are found, and then all telemetry
        // and Remote Config setup is skipped.
        val app = FirebaseApp.initializeApp(this) ?: return
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        // Performance collection is switched off while analytics and crash reporting stay on.
        FirebasePerformance.getInstance().isPerformanceCollectionEnabled = false
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(true)
            // Custom keys are attached to crash reports sent after this point.
            setCustomKey("app_version_name", BuildConfig.VERSION_NAME)
            setCustomKey("app_version_code", BuildConfig.VERSION_CODE)
            setCustomKey("device_profile", DeviceProfile.effectiveMode(this@DinoTvApplication))
            log("Dino IPTV Player started")
        }
        val remoteConfig = FirebaseRemoteConfig.getInstance(app)
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(settings)
        // These defaults apply until fetched values are activated: version code 0, both flags
        // false and an empty message.
        remoteConfig.setDefaultsAsync(
            mapOf(
                "minimum_supported_version_code" to 0L,
                "force_update_enabled" to false,
                "maintenance_message" to "",
                "beta_features_enabled" to false
            )
        )
        // The task is asynchronous, so fetched values are active only after it completes; until
        // then readers see the defaults or values activated earlier.
        remoteConfig.fetchAndActivate()
    }
}
