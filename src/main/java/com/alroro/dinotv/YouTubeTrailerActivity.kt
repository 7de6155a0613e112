/*
 * Plays trailers from a list of YouTube video ids passed in the launch intent. On TV devices it
 * hands the first id to an external app through ACTION_VIEW and finishes at once. Elsewhere it
 * starts an embedded player whose listener loads ids in list order. The shared index field moves
 * forward on each player error. The screen closes when playback ends or when every id has failed,
 * and the player is released in onDestroy.
 */
package com.alroro.dinotv

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityYoutubeTrailerBinding
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions

class YouTubeTrailerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityYoutubeTrailerBinding
    private var videoIds: List<String> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityYoutubeTrailerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty list, so the activity finishes without showing
        // anything.
        videoIds = intent.getStringArrayListExtra(EXTRA_VIDEO_IDS) ?: emptyList()
        if (videoIds.isEmpty()) {
            finish()
            return
        }

        // On TV, hand the trailer off to the YouTube app (launched by video id).
        if (isTvDevice()) {
            // Only the first id is handed off. The toast appears only when no URI form found an
            // app to open it, and the activity finishes either way.
            if (!launchInYouTubeApp(videoIds.firstOrNull())) {
                Toast.makeText(this, "This trailer can't be played here.", Toast.LENGTH_SHORT).show()
            }
            finish()
            return
        }

        // Hide the player until it has actually started playing.
        binding.youtubePlayer.visibility = View.INVISIBLE

        val youTubeListener = object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // The index is still 0 here unless an error has already moved it. The second
                // argument is the start time in seconds.
                youTubePlayer.loadVideo(videoIds[index], 0f)
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
                when (state) {
                    PlayerState.PLAYING -> binding.youtubePlayer.visibility = View.VISIBLE
                    PlayerState.ENDED -> finish()
                    else -> {}
                }
            }

            // With ids [a, b], an error on a sets index to 1 and loads b. An error on b sets index
            // to 2, which equals the list size, so the toast shows and the activity finishes.
            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
                // Try the next video id; if none work, show a message and finish.
                index++
                if (index < videoIds.size) {
                    youTubePlayer.loadVideo(videoIds[index], 0f)
                } else {
                    Toast.makeText(this@YouTubeTrailerActivity,
                        "This trailer can't be played here.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        val options = IFramePlayerOptions.Builder()
            .controls(1)
            .rel(0)
            .build()

        binding.youtubePlayer.initialize(youTubeListener, options)
    }

    /** True when running in television UI mode or on a leanback device. */
    private fun isTvDevice(): Boolean {
        val uiMode = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        // The safe cast means a missing service falls through to the leanback feature check
        // instead of throwing.
        if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Try to open the video in an external app. Tries several URI forms in turn.
     * Returns true if one resolved and launched.
     */
    private fun launchInYouTubeApp(videoId: String?): Boolean {
        if (videoId.isNullOrBlank()) return false
        val uris = listOf(
            "https://www.youtube.com/watch?v=$videoId",
            "vnd.youtube://www.youtube.com/watch?v=$videoId",
            "vnd.youtube://$videoId",
            "vnd.youtube:$videoId"
        )
        // URI forms are tried in the listed order. The first one for which startActivity does not
        // throw ActivityNotFoundException counts as launched.
        for (uri in uris) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                return true
            } catch (e: ActivityNotFoundException) {
                // Try the next URI form.
            }
        }
        return false
    }

    override fun onDestroy() {
        // The binding is assigned before any early finish, so it is initialized on every path that
        // reaches onDestroy.
        binding.youtubePlayer.release()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIDEO_IDS = "video_ids"
        private const val EXTRA_TITLE = "title"

        /**
         * The order of videoIds sets the order in which ids are tried when playback fails.
         */
        fun intent(context: Context, videoIds: ArrayList<String>, title: String): Intent =
            Intent(context, YouTubeTrailerActivity::class.java)
                .putStringArrayListExtra(EXTRA_VIDEO_IDS, videoIds)
                .putExtra(EXTRA_TITLE, title)
    }
}
