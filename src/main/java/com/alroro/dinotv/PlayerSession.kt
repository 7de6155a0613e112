package com.alroro.dinotv

import android.content.Context
import android.media.audiofx.LoudnessEnhancer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

@UnstableApi
object PlayerSession {
    private const val AUTO_LOUDNESS_GAIN_MB = 600
    private const val STARTUP_UNMUTE_DELAY_MS = 180L
    private const val STARTUP_UNMUTE_FALLBACK_MS = 1500L
    /**
     * Last 8 characters of a random UUID, logged once so log lines from separate process instances
     * can be told apart.
     */
    private val processInstanceId = java.util.UUID.randomUUID().toString().takeLast(8)
    init {
        android.util.Log.w("PlayerSession", "PlayerSession initialized — process instance id: $processInstanceId")
    }

    /**
     * These fields are not synchronized and are also changed by runnables posted to the main
     * looper.
     */
    private var player: ExoPlayer? = null
    var currentStreamId: Int? = null
        private set
    private var currentUrl: String? = null
    private var tuneGeneration = 0
    private var startupAudioGateActive = false
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var currentAudioSessionId = C.AUDIO_SESSION_ID_UNSET
    private var applicationContext: Context? = null

    // ── Watchdog / reconnect state ─────────────────────────────────────────────
    private val mainHandler = Handler(Looper.getMainLooper())
    private var reconnectAttempt = 0
    private var reconnectScheduled = false
    private var stablePlaybackStartedMs = 0L
    /**
     * Picks the BUFFERING timeout: 20 s until this tune has shown progress or a first frame, 5 s
     * after.
     */
    private var hasRenderedSinceTune = false

    // Reconnect after this much real time in BUFFERING once the current tune has rendered.
    private const val BUFFERING_TIMEOUT_MS = 5_000L

    // BUFFERING timeout used before the current tune has rendered anything.
    private const val STARTUP_BUFFERING_TIMEOUT_MS = 20_000L

    // Checked once per second by the watchdog.
    private const val PROGRESS_CHECK_INTERVAL_MS = 1_000L

    // Reconnect after this much real time in READY without position progress.
    private const val READY_FREEZE_TIMEOUT_MS = 5_000L

    // Steady playback time after which the reconnect attempt counter is reset.
    private const val STABLE_PLAYBACK_RESET_MS = 8_000L

    // Progress tracking state used by the watchdog.
    private var lastObservedPositionMs = C.TIME_UNSET
    private var lastProgressRealtimeMs = 0L

    /** Exponential back-off delays in milliseconds: 1 s → 2 s → 4 s → 8 s → 15 s → 30 s (capped). */
    private val RECONNECT_DELAYS_MS = longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L)

    // ── Runnables ──────────────────────────────────────────────────────────────

    /** Polls playback position once per second and catches stalls in BUFFERING and READY. */
    private val freezeWatchdog = object : Runnable {
        override fun run() {
            val exo = player ?: return
            // Returning here ends the polling loop until a state change or tune restarts it.
            if (!exo.playWhenReady || currentStreamId == null || currentUrl == null) return
            val now = SystemClock.elapsedRealtime()
            when (exo.playbackState) {
                Player.STATE_BUFFERING -> {
                    // Zero only after release(); start the clock now rather than measure from
                    // zero.
                    if (lastProgressRealtimeMs == 0L) {
                        lastProgressRealtimeMs = now
                    }
                    val timeoutMs = if (hasRenderedSinceTune) {
                        BUFFERING_TIMEOUT_MS
                    } else {
                        STARTUP_BUFFERING_TIMEOUT_MS
                    }
                    if (now - lastProgressRealtimeMs >= timeoutMs) {
                        // Returning without reposting is deliberate, because scheduleReconnect
                        // also stops the watchdog.
                        scheduleReconnect(immediate = true)
                        return
                    }
                }
                Player.STATE_READY -> {
                    val positionMs = exo.currentPosition
                    // Suppressed playback, such as a transient audio focus loss, is not a freeze:
                    // the clock is kept fresh and polling goes on.
                    // Position must move more than 250 ms past the last sample to count as
                    // progress. With a last sample of 10 000 and a current one of 10 200, the
                    // clock keeps running. The first READY sample after a reset always counts as
                    // progress.
                    if (exo.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                        lastProgressRealtimeMs = now
                        stablePlaybackStartedMs = 0L
                    } else if (lastObservedPositionMs != C.TIME_UNSET && positionMs <= lastObservedPositionMs + 250L) {
                        if (now - lastProgressRealtimeMs >= READY_FREEZE_TIMEOUT_MS) {
                            scheduleReconnect(immediate = true)
                            return
                        }
                    } else {
                        lastObservedPositionMs = positionMs
                        lastProgressRealtimeMs = now
                        hasRenderedSinceTune = true
                        if (stablePlaybackStartedMs == 0L) {
                            stablePlaybackStartedMs = now
                        }
                        // The attempt counter resets only after 8 s of continuous progress.
                        // stablePlaybackStartedMs is cleared whenever the progress clock is reset.
                        if (reconnectAttempt > 0 && now - stablePlaybackStartedMs >= STABLE_PLAYBACK_RESET_MS) {
                            reconnectAttempt = 0
                        }
                    }
                }
            }
            mainHandler.postDelayed(this, PROGRESS_CHECK_INTERVAL_MS)
        }
    }

    /** Fires the actual replay after the back-off delay. */
    private val reconnectRunnable = Runnable {
        // Clear the flag first so that a failure during this tune can schedule the next attempt.
        reconnectScheduled = false
        val ctx = applicationContext ?: return@Runnable
        val streamId = currentStreamId ?: return@Runnable
        val url = currentUrl ?: return@Runnable
        val exo = player ?: return@Runnable
        if (!exo.playWhenReady) return@Runnable
        android.util.Log.w("PlayerSession", "reconnectRunnable FIRING for streamId=$streamId url=$url")
        // isAutomaticReconnect keeps reconnectAttempt, so the back-off keeps growing across failed
        // retries.
        tune(ctx, streamId, url, forceReload = true, isAutomaticReconnect = true)
    }

    fun get(context: Context): ExoPlayer {
        if (player == null) {
            player = createPlayer(context)
        }
        return player!!
    }

    private fun createPlayer(context: Context): ExoPlayer {
        val appContext = context.applicationContext
        applicationContext = appContext
        val renderersFactory = DefaultRenderersFactory(appContext)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        // Keep live streams at unit speed instead of letting ExoPlayer correct
        // the live offset with speed changes.
        val liveControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(1f)
            .setFallbackMaxPlaybackSpeed(1f)
            .setMaxLiveOffsetErrorMsForUnitSpeed(Long.MAX_VALUE)
            .build()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        val mediaSourceFactory = DefaultMediaSourceFactory(
            PlaybackDataSourceFactory.create(appContext)
        )

        // The true flag makes ExoPlayer handle audio focus itself.
        val exo = ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(PlaybackTuning.createLoadControl(appContext))
            .setLivePlaybackSpeedControl(liveControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Keep playback pinned at 1x with silence skipping off.
        exo.playbackParameters = PlaybackParameters(1f)
        exo.skipSilenceEnabled = false
        exo.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                attachAutomaticLoudness(audioSessionId)
            }

            override fun onRenderedFirstFrame() {
                hasRenderedSinceTune = true
                // Uses the generation current when the frame rendered, so a later tune drops this
                // release.
                releaseStartupAudioGateAfter(exo, tuneGeneration, STARTUP_UNMUTE_DELAY_MS)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> stopFreezeWatchdog()
                    Player.STATE_BUFFERING -> {
                        startFreezeWatchdog(resetProgressClock = true)
                    }
                    Player.STATE_READY -> {
                        // Clears only the pending reconnect. The attempt count stays until
                        // playback has been stable for a while.
                        cancelPendingReconnectOnly()
                        startFreezeWatchdog(resetProgressClock = false)
                        if (startupAudioGateActive) {
                            releaseStartupAudioGateAfter(
                                exo,
                                tuneGeneration,
                                STARTUP_UNMUTE_FALLBACK_MS
                            )
                        }
                    }
                    Player.STATE_ENDED -> {
                        // No reconnect while paused. scheduleReconnect checks this again.
                        if (!exo.playWhenReady) return
                        // Treat the end of a live stream as a connection drop and reconnect.
                        scheduleReconnect(immediate = false)
                    }
                }
            }

            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                // The volume is restored even when paused, so a failed start never stays muted.
                releaseStartupAudioGateImmediately(exo)
                if (!exo.playWhenReady) return
                // Any playback error triggers a reconnect.
                scheduleReconnect(immediate = false)
            }
        })
        return exo
    }

    fun tune(
        context: Context,
        streamId: Int,
        url: String,
        forceReload: Boolean = false,
        isAutomaticReconnect: Boolean = false
    ): ExoPlayer {
        val exo = get(context)
        applicationContext = context.applicationContext

        // Cancel any pending reconnect or watchdog from the previous stream so
        // it does not fire against the new URL we are about to load.
        stopFreezeWatchdog()
        // Clearing the flag together with removing the runnable keeps scheduleReconnect from
        // skipping a later failure.
        mainHandler.removeCallbacks(reconnectRunnable)
        reconnectScheduled = false
        // A user-initiated tune starts the back-off from 1 s again.
        if (!isAutomaticReconnect) {
            reconnectAttempt = 0
        }
        resetProgressTracking()

        // Same stream with media still loaded: resume without reloading. Progress tracking was
        // reset above.
        if (!forceReload && currentStreamId == streamId && exo.currentMediaItem != null &&
            exo.playbackState != Player.STATE_IDLE
        ) {
            exo.playbackParameters = PlaybackParameters(1f)
            exo.volume = 1f
            startupAudioGateActive = false
            exo.playWhenReady = true
            exo.play()
            // The state may not change on resume, so restart the watchdog here.
            startFreezeWatchdog(resetProgressClock = true)
            return exo
        }

        // Bumping the generation makes delayed gate releases from earlier tunes do nothing.
        val generation = ++tuneGeneration
        hasRenderedSinceTune = false
        currentStreamId = streamId
        currentUrl = url
        startupAudioGateActive = false
        exo.volume = 1f
        // Stop and clear before setting the new item so the old source is not left buffering
        // behind it.
        exo.stop()
        exo.clearMediaItems()
        exo.playbackParameters = PlaybackParameters(1f)
        exo.skipSilenceEnabled = false

        try {
            val mediaItem = MediaItem.fromUri(url)
            exo.setMediaItem(mediaItem)
            exo.prepare()
            exo.playWhenReady = true
            exo.play()
            // Start the watchdog right away with a fresh progress clock.
            startFreezeWatchdog(resetProgressClock = true)
        } catch (throwable: Throwable) {
            // No reconnect is scheduled here. currentStreamId and currentUrl stay set, so
            // resyncCurrent can retry.
            android.util.Log.e("PlayerSession", "Failed to start stream (streamId=$streamId, url=$url)", throwable)
            stopFreezeWatchdog()
            runCatching {
                exo.stop()
                exo.clearMediaItems()
            }
        }

        // Last-resort gate release 3 s after the tune. It also runs after a failed start, unless
        // another tune happened.
        mainHandler.postDelayed({
            if (generation == tuneGeneration) {
                releaseStartupAudioGateImmediately(exo)
            }
        }, 3000L)
        return exo
    }

    // ── Watchdog helpers ───────────────────────────────────────────────────────

    private fun startFreezeWatchdog(resetProgressClock: Boolean) {
        mainHandler.removeCallbacks(freezeWatchdog)
        if (player?.playWhenReady != true) return
        // A READY transition keeps a running clock. Only a missing clock or an explicit reset
        // restarts it.
        if (resetProgressClock || lastProgressRealtimeMs == 0L) {
            lastProgressRealtimeMs = SystemClock.elapsedRealtime()
            stablePlaybackStartedMs = 0L
        }
        mainHandler.postDelayed(freezeWatchdog, PROGRESS_CHECK_INTERVAL_MS)
    }

    private fun stopFreezeWatchdog() {
        mainHandler.removeCallbacks(freezeWatchdog)
    }

    private fun resetProgressTracking() {
        lastObservedPositionMs = C.TIME_UNSET
        // Set to now, not zero, so the first BUFFERING check measures from this tune.
        lastProgressRealtimeMs = SystemClock.elapsedRealtime()
        stablePlaybackStartedMs = 0L
    }

    // ── Reconnect scheduling ───────────────────────────────────────────────────

    private fun scheduleReconnect(immediate: Boolean) {
        val exo = player ?: return
        // The listener and the watchdog can both call here; all preconditions are re-checked.
        if (!exo.playWhenReady) return
        if (currentStreamId == null || currentUrl == null) return
        stopFreezeWatchdog()
        // Do not stack multiple reconnects against the same unstable source.
        // Player.Listener and the watchdog can both observe the same failure.
        if (reconnectScheduled) return
        
        reconnectScheduled = true

        // Immediate reconnects skip the back-off delay.
        val delayMs = if (immediate) {
            // Watchdog stalls reconnect at once but still advance reconnectAttempt, so later
            // errors wait longer.
            0L
        } else {
            // Attempt 0 waits 1 s, attempt 3 waits 8 s, and attempt 5 or more waits 30 s.
            RECONNECT_DELAYS_MS[reconnectAttempt.coerceAtMost(RECONNECT_DELAYS_MS.lastIndex)]
        }

        android.util.Log.w(
            "PlayerSession",
            "scheduleReconnect: streamId=$currentStreamId delay=${delayMs}ms attempt=$reconnectAttempt immediate=$immediate"
        )
        // Increment after choosing the delay, so the first reconnect uses the 1 s entry.
        reconnectAttempt++
        mainHandler.postDelayed(reconnectRunnable, delayMs)
    }

    /** Cancels a pending reconnect without resetting the backoff attempt count. */
    private fun cancelPendingReconnectOnly() {
        mainHandler.removeCallbacks(reconnectRunnable)
        reconnectScheduled = false
    }

    private fun releaseStartupAudioGateAfter(
        exo: ExoPlayer,
        generation: Int,
        delayMs: Long
    ) {
        mainHandler.postDelayed({
            // Skips if another tune has started or the gate was already released.
            if (generation == tuneGeneration && startupAudioGateActive) {
                releaseStartupAudioGateImmediately(exo)
            }
        }, delayMs)
    }

    private fun releaseStartupAudioGateImmediately(exo: ExoPlayer) {
        startupAudioGateActive = false
        exo.volume = 1f
        // Keep live playback pinned to 1x after startup.
        exo.playbackParameters = PlaybackParameters(1f)
    }

    private fun attachAutomaticLoudness(audioSessionId: Int) {
        // Ignore an unset id and repeated notices for the session already handled.
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET ||
            audioSessionId == currentAudioSessionId
        ) {
            return
        }
        releaseAutomaticLoudness()
        // Recorded even if creating the effect fails below, so the same session is not retried.
        currentAudioSessionId = audioSessionId
        loudnessEnhancer = runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                // Target gain is in millibels: 600 mB is +6 dB.
                setTargetGain(AUTO_LOUDNESS_GAIN_MB)
                setEnabled(true)
            }
        }.getOrNull()
    }

    private fun releaseAutomaticLoudness() {
        loudnessEnhancer?.run {
            // Each call is guarded separately so a failing disable still lets release() run.
            runCatching { setEnabled(false) }
            runCatching { release() }
        }
        loudnessEnhancer = null
        currentAudioSessionId = C.AUDIO_SESSION_ID_UNSET
    }

    fun enforceNormalSpeed() {
        player?.let { exo ->
            if (exo.playbackParameters.speed != 1f) {
                exo.playbackParameters = PlaybackParameters(1f)
            }
            if (exo.skipSilenceEnabled) {
                exo.skipSilenceEnabled = false
            }
        }
    }

    /**
     * Returns the existing player, possibly null, when nothing has been tuned. A resync resets the
     * back-off.
     */
    fun resyncCurrent(context: Context): ExoPlayer? {
        val streamId = currentStreamId ?: return player
        val url = currentUrl ?: return player
        return tune(context, streamId, url, forceReload = true)
    }

    /**
     * Diagnostic only — logs the current player and reconnect state.
     */
    fun logDiagnosticState(tag: String) {
        val playerExists = player != null
        val isPlaying = player?.isPlaying
        val playWhenReady = player?.playWhenReady
        android.util.Log.w(
            "PlayerSession",
            "[$tag] player=$playerExists isPlaying=$isPlaying playWhenReady=$playWhenReady " +
                "currentStreamId=$currentStreamId reconnectScheduled=$reconnectScheduled"
        )
    }

    /**
     * Stops the freeze watchdog and cancels any pending reconnect so they cannot
     * interfere with external playback, then pauses the player without releasing it.
     */
    fun standDownForExternalPlayback() {
        val playerExists = player != null
        val isPlaying = player?.isPlaying
        val playWhenReady = player?.playWhenReady
        android.util.Log.w("PlayerSession",
            "standDownForExternalPlayback called: player=$playerExists isPlaying=$isPlaying " +
                "playWhenReady=$playWhenReady currentStreamId=$currentStreamId reconnectScheduled=$reconnectScheduled")
        stopFreezeWatchdog()
        mainHandler.removeCallbacks(reconnectRunnable)
        reconnectScheduled = false
        // Pausing clears playWhenReady, so any watchdog tick or reconnect still in flight bails
        // out.
        player?.pause()
        android.util.Log.w("PlayerSession",
            "standDownForExternalPlayback done: isPlaying=${player?.isPlaying}")
    }

    fun release() {
        // Remove all pending callbacks before releasing the player.
        mainHandler.removeCallbacksAndMessages(null)
        reconnectScheduled = false
        reconnectAttempt = 0
        lastObservedPositionMs = C.TIME_UNSET
        lastProgressRealtimeMs = 0L
        stablePlaybackStartedMs = 0L
        hasRenderedSinceTune = false
        // Clearing the context also makes a reconnect runnable that is still running return early.
        applicationContext = null
        releaseAutomaticLoudness()
        player?.volume = 1f
        player?.release()
        player = null
        currentStreamId = null
        currentUrl = null
        startupAudioGateActive = false
    }
}
