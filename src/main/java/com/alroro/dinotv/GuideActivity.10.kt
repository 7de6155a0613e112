package com.alroro.dinotv

import android.app.AlertDialog
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alroro.dinotv.databinding.ActivityGuideBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuideActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGuideBinding

    private var allRows = listOf<GuideChannelUi>()
    private var returningFromFullScreen = false
    private var previewPlayer: ExoPlayer? = null
    private var lastPreviewStreamId: Int? = null
    private var activePreviewStreamId: Int? = null
    private var awaitingExitConfirmation = false
    private var previewListenerPlayer: ExoPlayer? = null
    var headerFocusGeneration = 0L
    private var suppressChannelClickUntil = 0L

    private fun handleChannelClick(stream: LiveStream) {
        if (SystemClock.uptimeMillis() < suppressChannelClickUntil) {
            return
        }
        // A second tap on the channel that is already loaded in the shared player opens it full
        // screen instead of restarting the preview.
        if (PlayerSession.currentStreamId == stream.stream_id && previewPlayer?.currentMediaItem != null) {
            // The shared full-screen player is still live for the requested channel, so take the user there.
            returningFromFullScreen = true
            // The preview view lets go of the shared player before it is handed to the full-screen
            // screen.
            binding.guidePreview.player = null
            play(stream)
        } else {
            // First tap previews and shows the selected channel/program.
            startPreview(stream)
            showChannelOnly(stream)
        }
    }
    /**
     * Only the local reference is dropped; the shared player is paused, not released.
     */
    private fun prepareForChildActivity() {
        returningFromFullScreen = false
        binding.guidePreview.player = null
        previewPlayer?.pause()
        // Cleared so the next preview fetches the player from PlayerSession again.
        previewPlayer = null
        setPreviewKeepAwake(false)
    }
    private fun setPreviewKeepAwake(enabled: Boolean) {
        binding.guidePreview.keepScreenOn = enabled
        // The window flag and the view's keepScreenOn are set together so the two never disagree.
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun showPlaybackModeDialog() {
        val modes = PlaybackMode.entries.toTypedArray()
        val labels = modes.map {
            // This when covers every mode, so adding a PlaybackMode without a label will not
            // compile.
            when (it) {
                PlaybackMode.FAST -> "Fast — quick startup with safer sync buffering"
                PlaybackMode.BALANCED -> "Balanced — recommended for long playback"
                PlaybackMode.STABLE -> "Stable — strongest buffering and sync protection"
            }
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Playback Mode")
            .setSingleChoiceItems(labels, modes.indexOf(PlaybackTuning.getMode(this))) { dialog, which ->
                val selectedMode = modes[which]
                PlaybackTuning.setMode(this, selectedMode)
                // Rebuilt so the new mode's tuning applies to the preview at once.
                rebuildPreviewPlayer()
                Toast.makeText(
                    this,
                    "${selectedMode.displayName} playback mode enabled",
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()
                closeDrawer()
                awaitingExitConfirmation = false
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun rebuildPreviewPlayer() {
        // Read before release so the same channel can be previewed again on the rebuilt player.
        val selectedStream = PlayerSession.currentStreamId
        // Release the shared player, then drop our local cache so the
        // next preview rebuilds with current tuning.
        binding.guidePreview.player = null
        previewPlayer = null
        // Cleared so ensurePreviewPlayer attaches the listener to the new player instance.
        previewListenerPlayer = null
        PlayerSession.release()
        ensurePreviewPlayer()
        if (selectedStream != null) {
            // Restarts only if the channel is still among the loaded rows.
            allRows.firstOrNull { it.stream.stream_id == selectedStream }?.stream?.let { startPreview(it) }
        }
    }

    private fun showChannelOnly(stream: LiveStream) {
        // Each call bumps the generation, so an XMLTV lookup started for an earlier selection sees
        // a mismatch and never overwrites the header of a newer one.
        val generation = ++headerFocusGeneration
        val now = System.currentTimeMillis()
        // Show the current program immediately when available.
        val nowProgram = allRows
            .firstOrNull { it.stream.stream_id == stream.stream_id }
            ?.programs
            ?.firstOrNull { program ->
                val start = EpgUtils.parseDate(program.start)?.time ?: Long.MAX_VALUE
                val end = EpgUtils.parseDate(program.end)?.time ?: Long.MIN_VALUE
                // The end is exclusive: a program from 1000 to 2000 matches at 1999 but not at
                // 2000.
                now in start until end
            }

        if (nowProgram != null) {
            showProgram(stream, nowProgram)
        } else {
            binding.selectedProgramTitle.text = stream.name
            binding.selectedProgramTime.text = "Now playing"
            binding.selectedProgram.text = "No program description is available for this channel."
        }

        // M3U needs its separate XMLTV file.
        if (Session.type(this) == "m3u") {
            lifecycleScope.launch {
                // Checked before the IO work so a lookup already superseded by a newer selection
                // skips the file read entirely.
                if (generation != headerFocusGeneration) return@launch

                // Runs on Dispatchers.IO so file parsing doesn't stutter UI focus.
                val program = withContext(Dispatchers.IO) {
                    // An eight-digit yyyyMMdd key for today, used to select the cached XMLTV rows.
                    val today = android.text.format.DateFormat.format("yyyyMMdd", java.util.Date()).toString()
                    val rows = EpgCache.loadXmltvEpg(this@GuideActivity, stream.stream_id, today)
                    rows.firstOrNull { row ->
                        val start = EpgUtils.parseDate(row.start)?.time ?: Long.MAX_VALUE
                        val end = EpgUtils.parseDate(row.end)?.time ?: Long.MIN_VALUE
                        System.currentTimeMillis() in start until end
                    } ?: rows.firstOrNull()
                }

                // Checked again after IO, because the user may have moved focus while the file was
                // being parsed.
                if (program != null && generation == headerFocusGeneration) {
                    showProgram(stream, program)
                }
            }
        }
    }

    fun showProgram(stream: LiveStream, program: EpgEntry) {
        binding.selectedProgramTitle.text = EpgUtils.cleanText(program.title).ifBlank { "No guide information" }
        binding.selectedProgramTime.text =
            "${EpgUtils.formatTime(this, program.start)} – ${EpgUtils.formatTime(this, program.end)}  •  ${stream.name}"
        binding.selectedProgram.text =
            EpgUtils.cleanText(program.description).ifBlank { "No description available." }
    }

    private fun startPreview(stream: LiveStream) {

        // Respect parental controls. A locked channel must not preview.
        if (ParentalControls.isChannelBlocked(this, stream)) {
            // A locked channel stops playback on the shared player but keeps it, and detaches it
            // from the preview view.
            activePreviewStreamId = null
            lastPreviewStreamId = null
            previewPlayer?.playWhenReady = false
            binding.guidePreview.player = null
            binding.previewLoading.visibility = View.GONE
            binding.previewStatus.text = "🔒 Locked — press OK to unlock"
            binding.previewStatus.visibility = View.VISIBLE
            return
        }

        val streamUrl = streamUrlOrNull(stream.stream_id)
        if (streamUrl == null) {
            Log.w(
                "DinoPlayback",
                "Preview skipped: missing stream URL; id=${stream.stream_id}, name=${stream.name}"
            )
            activePreviewStreamId = null
            lastPreviewStreamId = null
            binding.previewLoading.visibility = View.GONE
            binding.previewStatus.text = "Channel unavailable"
            binding.previewStatus.visibility = View.VISIBLE
            Toast.makeText(
                this,
                "Channel unavailable",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        ensurePreviewPlayer()
        activePreviewStreamId = stream.stream_id
        lastPreviewStreamId = stream.stream_id
        binding.previewStatus.visibility = View.GONE
        binding.previewLoading.visibility = View.VISIBLE
        binding.guidePreview.player = previewPlayer

        // The player returned by tune replaces the cached reference.
        previewPlayer = PlayerSession.tune(this, stream.stream_id, streamUrl)
        previewPlayer?.let { updatePreviewLoadingState(it) }
    }

    private fun updatePreviewLoadingState(player: Player) {
        val showLoading =
            player.playbackState == Player.STATE_BUFFERING && !player.isPlaying
        binding.previewLoading.visibility = if (showLoading) View.VISIBLE else View.GONE

        // The status text is hidden only once playback is running or ready, so an error or lock
        // message stays visible until then.
        if (player.isPlaying || player.playbackState == Player.STATE_READY) {
            binding.previewStatus.visibility = View.GONE
        }
    }

    private fun ensurePreviewPlayer() {
        previewPlayer = PlayerSession.get(this)
        // Compared by identity so the view is not rebound to the player it already shows.
        if (binding.guidePreview.player !== previewPlayer) {
            binding.guidePreview.player = previewPlayer
        }
        binding.guidePreview.useController = false
        binding.guidePreview.keepScreenOn = true
        // The listener is added once per player instance; adding it again would fire every
        // callback twice.
        if (previewListenerPlayer !== previewPlayer) {
            previewPlayer?.let { player ->
                previewListenerPlayer = player
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                binding.previewLoading.visibility = View.GONE
                                binding.previewStatus.visibility = View.GONE
                                // While ready, the screen is kept awake only if playback is meant
                                // to run, so a paused player does not hold it on.
                                setPreviewKeepAwake(player.playWhenReady)
                            }

                            Player.STATE_BUFFERING -> {
                                binding.previewLoading.visibility = View.VISIBLE
                                binding.previewStatus.visibility = View.GONE
                                setPreviewKeepAwake(true)
                            }

                            Player.STATE_IDLE -> {
                                binding.previewLoading.visibility = View.GONE
                                setPreviewKeepAwake(false)
                            }

                            Player.STATE_ENDED -> {
                                binding.previewLoading.visibility = View.GONE
                                setPreviewKeepAwake(false)
                            }
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        setPreviewKeepAwake(isPlaying)
                        if (isPlaying) {
                            binding.previewLoading.visibility = View.GONE
                            binding.previewStatus.visibility = View.GONE
                        }
                    }

                    override fun onRenderedFirstFrame() {
                        binding.previewLoading.visibility = View.GONE
                        binding.previewStatus.visibility = View.GONE
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        binding.previewLoading.visibility = View.GONE
                        binding.previewStatus.text = if (isTabletTouchUi()) {
                            "Preview could not load. Tap the channel to retry."
                        } else {
                            "Preview could not load. Press OK again to retry."
                        }
                        binding.previewStatus.visibility = View.VISIBLE
                        lastPreviewStreamId = null
                        setPreviewKeepAwake(false)
                    }
                })
            }
        }
        previewPlayer?.let { updatePreviewLoadingState(it) }
    }
}
