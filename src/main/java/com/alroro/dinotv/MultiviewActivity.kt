/*
 * Gives each of four panes its own player and loads the live catalog on the IO dispatcher. The
 * user then fills panes through a group-then-channel picker. Audio follows a single index: that
 * pane's player has volume 1 and the others 0, and both focus and taps move it. Maximising moves a
 * pane's frame from the grid into the fullscreen overlay, and restoring puts it back at its own
 * index. Players stop in onStop, filled panes prepare and play again in onStart, and all players
 * are released in onDestroy.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.alroro.dinotv.databinding.ActivityMultiviewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Up to four live channels at once, each pane with its own ExoPlayer rather than the shared
 * PlayerSession. Only the focused pane plays sound. "extra_stream_id" preloads a channel into the
 * first pane.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class MultiviewActivity : AppCompatActivity() {
    /**
     * One grid cell's views and player. A null stream means the pane is still empty.
     */
    private class Pane(
        val frame: FrameLayout,
        val playerView: PlayerView,
        val title: TextView,
        val buffering: ProgressBar,
        val statusOverlay: View,
        val statusText: TextView,
        val player: ExoPlayer,
    ) {
        /**
         * Set by choose even when no URL is found, so that pane then counts as filled for clicks
         * and onStart.
         */
        var stream: LiveStream? = null
    }

    private lateinit var binding: ActivityMultiviewBinding
    private var panes: List<Pane> = emptyList()
    private var categories: List<LiveCategory> = emptyList()
    private var streams: List<LiveStream> = emptyList()
    /**
     * The pane whose player has volume 1. onPaneClicked compares against it to tell a first tap
     * from a second.
     */
    private var audioPane = 0
    /** Index of the pane shown full screen, null while the grid shows. */
    private var maximised: Int? = null
    /**
     * The frame's grid layout params, saved in maximise so restoreGrid can put the frame back in
     * the same cell.
     */
    private var gridParams: ViewGroup.LayoutParams? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivityMultiviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        with(binding) {
            panes = listOf(
                Pane(pane1, player1, title1, buffering1, statusOverlay1, statusText1, newPlayer()),
                Pane(pane2, player2, title2, buffering2, statusOverlay2, statusText2, newPlayer()),
                Pane(pane3, player3, title3, buffering3, statusOverlay3, statusText3, newPlayer()),
                Pane(pane4, player4, title4, buffering4, statusOverlay4, statusText4, newPlayer()),
            )
        }
        // Each pane's listener touches only its own views: the spinner shows only while buffering,
        // and the status overlay is hidden once the player reaches READY.
        panes.forEachIndexed { index, pane ->
            pane.playerView.player = pane.player
            pane.player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    pane.buffering.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    if (playbackState == Player.STATE_READY) pane.statusOverlay.visibility = View.GONE
                }

                // The spinner is hidden so it does not stay up under the error message.
                override fun onPlayerError(error: PlaybackException) {
                    pane.buffering.visibility = View.GONE
                    showStatus(pane, "Can't play this channel")
                }
            })
            // D-pad focus moves the sound with it.
            pane.frame.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) setAudioPane(index) }
            pane.frame.setOnClickListener { onPaneClicked(index) }
            showStatus(pane, "Loading channels…")
        }
        // Mutes panes 1 to 3 before anything plays.
        setAudioPane(0)
        binding.restoreGrid.setOnClickListener { restoreGrid() }
        // Any exception from the catalog load puts the friendly message on every pane and returns
        // early, so there is no preload, no focus request, and the lists stay empty; pickChannel
        // then does nothing.
        lifecycleScope.launch {
            try {
                val (loadedCategories, loadedStreams) = withContext(Dispatchers.IO) { loadCatalog() }
                categories = loadedCategories
                streams = loadedStreams
            } catch (e: Exception) {
                val message = ProviderConnectionError.from(Session.type(this@MultiviewActivity), e).friendlyMessage
                panes.forEach { showStatus(it, message) }
                return@launch
            }
            panes.forEach {
                it.title.text = "Empty"
                showStatus(it, "Select to choose a channel")
            }
            // A missing extra gives -1, so only a stream whose id is -1 would match. A matching
            // stream goes into pane 0.
            val preloadId = intent.getIntExtra("extra_stream_id", -1)
            streams.firstOrNull { it.stream_id == preloadId }?.let { choose(0, it) }
            binding.pane1.requestFocus()
        }
    }

    private fun newPlayer(): ExoPlayer = ExoPlayer.Builder(this)
        .setMediaSourceFactory(DefaultMediaSourceFactory(PlaybackDataSourceFactory.create(this)))
        .setLoadControl(PlaybackTuning.createLoadControl(this))
        .build()

    private fun showStatus(pane: Pane, text: String) {
        pane.statusText.text = text
        pane.statusOverlay.visibility = View.VISIBLE
    }

    /**
     * Sets the volume on all four players each time, so exactly one player is audible.
     */
    private fun setAudioPane(index: Int) {
        audioPane = index
        panes.forEachIndexed { i, pane -> pane.player.volume = if (i == index) 1f else 0f }
    }

    /**
     * A tap gives the pane the sound (touch doesn't move focus); an empty pane then asks for a
     * channel, and a pane that already had the sound offers full screen or another channel.
     */
    private fun onPaneClicked(index: Int) {
        // While a pane is full screen, any click only restores the grid.
        if (maximised != null) {
            restoreGrid()
            return
        }
        // Read before setAudioPane changes it. For example, with audioPane at 2, tapping a filled
        // pane 2 opens the menu, while tapping a filled pane 1 only moves the sound.
        val hadAudio = index == audioPane
        setAudioPane(index)
        val stream = panes[index].stream
        if (stream == null) {
            pickChannel(index)
        } else if (hadAudio) {
            AlertDialog.Builder(this)
                .setTitle(stream.name)
                .setItems(arrayOf("Full Screen", "Change Channel")) { _, which ->
                    if (which == 0) maximise(index) else pickChannel(index)
                }
                .show()
        }
    }

    /** Group first, then a channel of that group. */
    private fun pickChannel(index: Int) {
        // Empty after a failed catalog load, so the picker does not open.
        if (streams.isEmpty()) return
        val usedGroups = streams.map { it.category_id }.toSet()
        // Only groups that hold at least one stream are offered, after a synthetic "All Channels"
        // entry at index 0.
        val groups = listOf(LiveCategory("__all__", "All Channels")) + categories.filter { it.category_id in usedGroups }
        AlertDialog.Builder(this)
            .setTitle("Choose a group")
            .setItems(groups.map { it.category_name }.toTypedArray()) { _, g ->
                val choices = if (g == 0) streams else streams.filter { it.category_id == groups[g].category_id }
                AlertDialog.Builder(this)
                    .setTitle(groups[g].category_name)
                    .setItems(choices.map { it.name }.toTypedArray()) { _, c -> choose(index, choices[c]) }
                    .show()
            }
            .show()
    }

    private fun choose(index: Int, stream: LiveStream) {
        if (ParentalControls.isChannelBlocked(this, stream)) {
            // As in the guides, a correct PIN unlocks the session and the choice runs again.
            PinDialogs.promptForPin(this, "Unlock \"${stream.name}\"") {
                ParentalControls.unlockSession()
                choose(index, stream)
            }
            return
        }
        // The pane is changed only once the block check passes, so a cancelled PIN leaves it as it
        // was.
        val pane = panes[index]
        pane.stream = stream
        pane.title.text = stream.name
        val url = PlaylistRepository.streamUrlOrNull(this, stream.stream_id)
        // Without a URL the pane keeps the new title and stream, but its player has no item and
        // the overlay explains why.
        if (url == null) {
            pane.player.clearMediaItems()
            showStatus(pane, "Stream unavailable")
            return
        }
        pane.statusOverlay.visibility = View.GONE
        pane.player.setMediaItem(MediaItem.fromUri(url))
        pane.player.prepare()
        pane.player.play()
    }

    /**
     * Index 0 puts the frame below the overlay's other children in drawing order, and MATCH_PARENT
     * makes it fill the overlay.
     */
    private fun maximise(index: Int) {
        val frame = panes[index].frame
        gridParams = frame.layoutParams
        binding.multiviewGrid.removeView(frame)
        binding.fullscreenOverlay.addView(
            frame, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        binding.multiviewContent.visibility = View.GONE
        binding.fullscreenOverlay.visibility = View.VISIBLE
        maximised = index
        frame.requestFocus()
    }

    /**
     * Does nothing unless a pane is maximised.
     */
    private fun restoreGrid() {
        val index = maximised ?: return
        val frame = panes[index].frame
        binding.fullscreenOverlay.removeView(frame)
        // Back at its own index, the pane takes its old grid cell.
        binding.multiviewGrid.addView(frame, index, gridParams)
        binding.fullscreenOverlay.visibility = View.GONE
        binding.multiviewContent.visibility = View.VISIBLE
        maximised = null
        frame.requestFocus()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first leaves full screen, and only a second press leaves the screen.
        if (maximised != null) restoreGrid() else super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Panes with a stream are prepared again. On the first start no pane has one yet, so this
        // does nothing.
        panes.filter { it.stream != null }.forEach {
            it.player.prepare()
            it.player.play()
        }
    }

    override fun onStop() {
        // Live streams restart from the live edge on return rather than resuming stale buffers.
        panes.forEach { it.player.stop() }
        super.onStop()
    }

    /**
     * Releases all four players, empty or not, since each one was built in onCreate.
     */
    override fun onDestroy() {
        panes.forEach { it.player.release() }
        super.onDestroy()
    }
}
