package com.alroro.dinotv

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil.load
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding
import kotlin.math.abs

class MobileGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMobileGuideBinding

    private lateinit var mobileMiniGuideAdapter: MiniGuideAdapter

    private var allRows = listOf<MobileChannelUi>()
    private var visibleRows = listOf<MobileChannelUi>()
    private var mobileMiniGuideRows = listOf<MobileChannelUi>()
    private var selectedStream: LiveStream? = null
    private var previousStream: LiveStream? = null

    private val overlayHandler = Handler(Looper.getMainLooper())

    private val hideOverlayRunnable = Runnable { binding.mobilePlayPause.visibility = View.GONE }
    private val hideChannelInfoRunnable = Runnable { binding.channelInfoOverlay.visibility = View.GONE }

    private var phoneTouchDownX = 0f
    private var phoneTouchDownY = 0f
    private var lastSurfAt = 0L

    private fun playChannel(stream: LiveStream) {
        if (ParentalControls.isChannelBlocked(this, stream)) {
            val activity = this
            // After the PIN is accepted, playback restarts from the top with the session unlocked.
            PinDialogs.promptForPin(this, "Unlock \"${stream.name}\"") {
                ParentalControls.unlockSession()
                activity.playChannel(stream)
            }
            return
        }

        // A pending hide is cancelled so it cannot act on the new channel's controls.
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        binding.mobilePlayPause.visibility = View.GONE
        // History moves only when switching to a different channel; re-tuning the same stream
        // keeps the earlier previousStream.
        selectedStream
            ?.takeIf { it.stream_id != stream.stream_id }
            ?.let { previousStream = it }
        selectedStream = stream

        RecentStore.add(this, stream.stream_id)

        val url = streamUrlOrNull(stream.stream_id)
        // By this point selection, history and recents already hold this stream.
        if (url == null) {
            Log.w(
                "DinoPlayback",
                "Mobile playback skipped: missing stream URL; id=${stream.stream_id}, name=${stream.name}"
            )
            binding.playerLoading.visibility = View.GONE
            binding.playerMessage.text = "Channel unavailable"
            binding.playerMessage.visibility = View.VISIBLE
            Toast.makeText(this, "Channel unavailable", Toast.LENGTH_SHORT).show()
            return
        }

        binding.playerMessage.text = stream.name
        binding.playerMessage.visibility = View.VISIBLE
        binding.playerLoading.visibility = View.VISIBLE

        val player = PlayerSession.tune(this, stream.stream_id, url)
        binding.mobilePlayer.player = player

        showChannelInfoOverlay(stream)
        updateLastChannelButton()
        updateAutomaticPictureInPicture()
    }

    private fun phoneSwipeSensitivity(): Int {
        // 0=Off, 1=Low, 2=Medium, 3=High.
        return getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getInt("swipe_channel_sensitivity", 2)
            .coerceIn(0, 3)
    }

    private fun phoneSwipeMinDistancePx(): Float {
        val dp = when (phoneSwipeSensitivity()) {
            1 -> 130f
            3 -> 55f
            else -> 90f
        }
        // Converts dp to pixels; Medium at density 2.0 gives 180 px.
        return dp * resources.displayMetrics.density
    }

    private fun handlePhoneSwipe(upX: Float, upY: Float) {
        if (!isFullscreenPlayerActive()) return
        if (phoneSwipeSensitivity() == 0) return

        val dx = upX - phoneTouchDownX
        val dy = upY - phoneTouchDownY
        val min = phoneSwipeMinDistancePx()

        // The larger axis decides the gesture; equal movement counts as horizontal.
        if (abs(dy) > abs(dx)) {
            if (abs(dy) < min) return
            // Swipe up = next channel, swipe down = previous channel.
            surfPhoneChannel(if (dy < 0f) 1 else -1)
        } else {
            if (abs(dx) < min) return
            // Swipe left opens the mini-guide; swipe right closes it.
            if (dx < 0f) openMobileMiniGuide() else closeMobileMiniGuide()
        }
    }

    private fun surfPhoneChannel(direction: Int) {
        if (visibleRows.isEmpty()) return
        val now = System.currentTimeMillis()
        // Attempts within 850 ms of the last accepted one are dropped; the timestamp is stamped
        // before the Pro check, so a prompted attempt also starts the window.
        if (now - lastSurfAt < 850L) return
        lastSurfAt = now
        BillingManager.requireProOrPrompt(this, "Channel surfing") {

        val currentId = selectedStream?.stream_id ?: PlayerSession.currentStreamId
        // If the current stream is not in the visible list, surfing starts from row 0.
        val currentIndex = visibleRows.indexOfFirst { it.stream.stream_id == currentId }.takeIf { it >= 0 } ?: 0
        // Adding the list size keeps the index non-negative before the modulo, so surfing wraps
        // both ways; with 10 rows, index 0 and direction -1 give (0 - 1 + 10) % 10 = 9.
        val nextIndex = (currentIndex + direction + visibleRows.size) % visibleRows.size
        performChannelHaptic()
        playChannel(visibleRows[nextIndex].stream)
        submitMobileMiniGuide()
        showPlayerOverlayControls()
}
    }

    private fun returnToLastChannel() {
        val target = previousStream ?: run {
            Toast.makeText(this, "No previous channel yet.", Toast.LENGTH_SHORT).show()
            return
        }
        // Clearing selectedStream makes playChannel skip its own history update, so previousStream
        // keeps the channel being left and repeated presses toggle between two channels.
        previousStream = selectedStream
        selectedStream = null
        performChannelHaptic()
        playChannel(target)
    }

    private fun updateLastChannelButton() {
        binding.lastChannelButton.alpha = if (previousStream == null) 0.45f else 1f
        binding.lastChannelButton.isEnabled = previousStream != null
    }

    private fun performChannelHaptic() {
        val enabled = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
            .getBoolean("channel_change_haptics", true)
        if (!enabled) return
        runCatching {
            // Returning here leaves performChannelHaptic, because runCatching is inline.
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? android.os.Vibrator ?: return
            if (!vibrator.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(35L, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(35L)
            }
        }
    }

    private fun showChannelInfoOverlay(stream: LiveStream) {
        // Can be reached before binding is assigned.
        if (!::binding.isInitialized) return
        // Never draw the channel-info overlay while in PiP mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            binding.channelInfoOverlay.visibility = View.GONE
            return
        }
        // Only show while the fullscreen player is active.
        if (!isFullscreenPlayerActive()) {
            binding.channelInfoOverlay.visibility = View.GONE
            return
        }
        val row = allRows.firstOrNull { it.stream.stream_id == stream.stream_id }
        // Falls back to a placeholder if the guide lookup fails.
        val epg = runCatching { cachedMiniGuideEpg(row?.programs ?: emptyList()) }
            .getOrElse { MiniGuideEpgUi("No guide information", "", "", 0) }
        // Null when the stream is not in visibleRows, so the name is shown without a number.
        val number = visibleRows.indexOfFirst { it.stream.stream_id == stream.stream_id }.takeIf { it >= 0 }?.plus(1)
        binding.channelInfoName.text = listOfNotNull(number?.let { "$it  " }, stream.name).joinToString("")
        binding.channelInfoProgram.text = epg.currentTitle
        binding.channelInfoProgress.progress = epg.progress.coerceIn(0, 100)
        binding.channelInfoNext.text = if (epg.nextTitle.isBlank()) "" else "Next: ${epg.nextTitle}"
        binding.channelInfoLogo.load(stream.stream_icon) { crossfade(true) }
        // The pending hide and any running fade are cancelled before alpha is reset, so an older
        // hide cannot cut the new overlay short.
        overlayHandler.removeCallbacks(hideChannelInfoRunnable)
        binding.channelInfoOverlay.animate().cancel()
        binding.channelInfoOverlay.alpha = 1f
        binding.channelInfoOverlay.visibility = View.VISIBLE
        overlayHandler.postDelayed(hideChannelInfoRunnable, 3200)
    }

    // ---- Mobile mini-guide (swipe-left) ----

    private fun submitMobileMiniGuide() {
        if (!::mobileMiniGuideAdapter.isInitialized || visibleRows.isEmpty()) return

        val currentId = selectedStream?.stream_id ?: PlayerSession.currentStreamId
        val currentIndex = visibleRows.indexOfFirst { it.stream.stream_id == currentId }.takeIf { it >= 0 } ?: 0
        // A window of at most 31 rows: 15 before the current row, the row itself and 15 after.
        // With index 5 of 100 rows this is rows 0 to 20, and the current row sits at local index
        // 5.
        val rangeStart = (currentIndex - 15).coerceAtLeast(0)
        val rangeEnd = (currentIndex + 16).coerceAtMost(visibleRows.size)
        mobileMiniGuideRows = visibleRows.subList(rangeStart, rangeEnd).toList()

        val localIndex = currentIndex - rangeStart
        mobileMiniGuideAdapter.submit(
            mobileMiniGuideRows.mapIndexed { index, row ->
                MiniGuideItem(
                    streamId = row.stream.stream_id,
                    name = row.stream.name,
                    logoUrl = row.stream.stream_icon,
                    channelNumber = rangeStart + index + 1
                )
            },
            localIndex
        )

        mobileMiniGuideRows.forEach { row ->
            // Falls back to a placeholder if the guide lookup fails.
            val epg = runCatching { cachedMiniGuideEpg(row.programs) }
                .getOrElse { MiniGuideEpgUi("No guide information", "", "", 0) }
            mobileMiniGuideAdapter.updateEpg(row.stream.stream_id, epg)
        }
    }

}
