package com.alroro.dinotv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding

// This file shows part 6 of 9 of the MobileGuideActivity class. It covers building the
// mini guide's current and next programme data, opening the mini guide panel and scrolling
// it to the playing channel, and closing the panel again.
// Members used here but declared in other parts:
//   private fun submitMobileMiniGuide()
//   private fun showPlayerOverlayControls()
//   private fun isFullscreenPlayerActive(): Boolean
class MobileGuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMobileGuideBinding
    private lateinit var mobileMiniGuideAdapter: MiniGuideAdapter
    private var selectedStream: LiveStream? = null
    private var visibleRows: List<MobileChannelUi> = emptyList()
    private var mobileMiniGuideRows: List<MobileChannelUi> = emptyList()
    private val hideChannelInfoRunnable = Runnable {
        binding.channelInfoOverlay.visibility = View.GONE
    }
    private val overlayHandler = Handler(Looper.getMainLooper())
    private val hideOverlayRunnable = Runnable {
        binding.playerOverlayControls.visibility = View.GONE
    }

    private fun cachedMiniGuideEpg(programs: List<EpgEntry>): MiniGuideEpgUi {
        if (programs.isEmpty()) {
            return MiniGuideEpgUi("No guide information", "", "", 0)
        }

        val now = System.currentTimeMillis()

        // The programme airing now, or the first one when none matches
        val current = programs.firstOrNull { entry ->
            val start = EpgUtils.parseDate(entry.start)?.time ?: Long.MAX_VALUE
            // An unparsable start becomes Long.MAX_VALUE and an unparsable end Long.MIN_VALUE, so
            // an entry with a bad date never counts as airing now.
            val end = EpgUtils.parseDate(entry.end)?.time ?: Long.MIN_VALUE
            now >= start && now < end
        } ?: programs.firstOrNull()

        // The first programme starting later, or the second one when none matches
        val next = programs.firstOrNull { entry ->
            (EpgUtils.parseDate(entry.start)?.time ?: Long.MIN_VALUE) > now
        } ?: programs.getOrNull(1)

        val currentTitle = current?.title
            ?.let { EpgUtils.cleanText(it) }
            ?.takeIf { it.isNotBlank() }
            ?: "No guide information"

        // Empty unless both times format; a formatting failure gives an empty string.
        val currentTime = current?.let { entry ->
            val start = runCatching { EpgUtils.formatTime(this@MobileGuideActivity, entry.start) }.getOrDefault("")
            val end = runCatching { EpgUtils.formatTime(this@MobileGuideActivity, entry.end) }.getOrDefault("")
            if (start.isNotBlank() && end.isNotBlank()) "$start \u2013 $end" else ""
        }.orEmpty()

        val nextTitle = next?.title?.let { EpgUtils.cleanText(it) }.orEmpty()

        // A failure gives 0, and the result always stays within 0..100.
        val progress = current?.let { entry ->
            runCatching { EpgUtils.progress(entry) }.getOrDefault(0).coerceIn(0, 100)
        } ?: 0

        return MiniGuideEpgUi(currentTitle, currentTime, nextTitle, progress)
    }

    private fun openMobileMiniGuide() {
        // Only the non-fullscreen case shows a message; with no visible rows it returns silently.
        if (!isFullscreenPlayerActive() || visibleRows.isEmpty()) {
            if (!isFullscreenPlayerActive()) {
                Toast.makeText(this, "Open full screen to use the mini guide.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        runCatching {
            submitMobileMiniGuide()
            // Non-local return from openMobileMiniGuide; nothing is shown when there are no mini
            // guide rows.
            if (mobileMiniGuideRows.isEmpty()) return

            // Drops pending auto-hide callbacks so they cannot fire while the panel is open.
            overlayHandler.removeCallbacks(hideOverlayRunnable)
            overlayHandler.removeCallbacks(hideChannelInfoRunnable)
            binding.channelInfoOverlay.visibility = View.GONE
            binding.playerOverlayControls.visibility = View.GONE

            // Cancels a running close animation so its end action cannot hide the panel once it is
            // open.
            binding.mobileMiniGuidePanel.animate().cancel()
            binding.mobileMiniGuidePanel.visibility = View.VISIBLE
            // Posted so the panel has been laid out and its width is known; the 1px floor keeps a
            // zero width from skipping the slide.
            binding.mobileMiniGuidePanel.post {
                binding.mobileMiniGuidePanel.translationX = binding.mobileMiniGuidePanel.width.toFloat().coerceAtLeast(1f)
                binding.mobileMiniGuidePanel.alpha = 1f
                binding.mobileMiniGuidePanel.animate()
                    .translationX(0f)
                    .setDuration(180)
                    .start()
            }

            val playingStreamId = selectedStream?.stream_id ?: PlayerSession.currentStreamId
            // With no matching row, position 0 is used, so the list starts at the top.
            val playingPosition = mobileMiniGuideRows.indexOfFirst { it.stream.stream_id == playingStreamId }
                .let { if (it < 0) 0 else it }

            binding.mobileMiniGuideList.post {
                if (playingPosition < mobileMiniGuideAdapter.itemCount) {
                    val layoutManager = binding.mobileMiniGuideList.layoutManager as? LinearLayoutManager
                    layoutManager?.scrollToPositionWithOffset(
                        playingPosition,
                        binding.mobileMiniGuideList.height / 3
                    )
                }
            }
        }.onFailure {
            // Any failure puts back the player controls instead of leaving a half-open panel.
            binding.mobileMiniGuidePanel.visibility = View.GONE
            binding.playerOverlayControls.visibility = View.VISIBLE
            Toast.makeText(this, "The mini guide could not be opened.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun closeMobileMiniGuide() {
        // No-op when the panel is not visible, so the close animation is never restarted.
        if (binding.mobileMiniGuidePanel.visibility != View.VISIBLE) return

        binding.mobileMiniGuidePanel.animate()
            .translationX(binding.mobileMiniGuidePanel.width.toFloat())
            .setDuration(160)
            .withEndAction {
                binding.mobileMiniGuidePanel.visibility = View.GONE
                binding.mobileMiniGuidePanel.translationX = 0f
                showPlayerOverlayControls()
            }
            .start()
    }

}
