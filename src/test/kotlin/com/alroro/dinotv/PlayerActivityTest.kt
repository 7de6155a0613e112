/*
 * Runs PlayerActivity under Robolectric against local stub servers, covering live zapping along a
 * shared channel queue, the parental PIN and trial gates, VOD resume and controls, progress
 * storage, and playback reports sent to media servers. Each test builds the activity from an
 * Intent whose extras say what to play, while live tests also lean on the channel queue and
 * session that xtream() stores. Stub servers add their stop functions to stops; tearDown runs them
 * and releases the shared PlayerSession so neither a port nor a player carries over. Waiting means
 * pumping the main looper until a condition holds or for one simulated second.
 */
package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alroro.dinotv.stubs.JellyfinStubServer
import com.alroro.dinotv.stubs.PlexStubServer
import com.alroro.dinotv.stubs.XtreamStubServer
import androidx.media3.common.C
import androidx.media3.ui.AspectRatioFrameLayout
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        stops.forEach { it() }
        PlayerSession.release()
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between checks so work posted
     * from other threads gets run; fails after 10 s of wall-clock time, naming what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Points the intent at PlayerActivity and drives it to the resumed state with setup().
     */
    private fun start(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent.setClass(context, PlayerActivity::class.java)).setup()

    /**
     * Advances the main looper clock by one second, running any delayed tasks that fall due within
     * it.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.playerView).player!!
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.uri() = findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()
    private fun PlayerActivity.key(code: Int) = onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /**
     * Starts an XtreamStubServer on a free port (start(0) returns the bound port) and stores
     * credentials dino/roar123 for it. It then fills the channel queue with three channels
     * positioned at index 2, Raptor Sports, under All Channels, and returns the base URL that
     * prefixes every expected stream URL.
     */
    private fun xtream(): String {
        val server = XtreamStubServer()
        val base = "http://127.0.0.1:${server.start(0)}"
        stops += server::stop
        Session.saveXtream(context, base, "dino", "roar123")
        PlayerChannelQueue.set(intArrayOf(101, 102, 201), arrayOf("Dino News", "Jurassic Business", "Raptor Sports"),
            arrayOf("", "", ""), currentIndex = 2, categoryLabel = "All Channels")
        return base
    }

    @Test
    fun liveChannelFromTheGuideZapsAlongTheQueueAndHandsTheChannelBack() {
        val base = xtream()
        val controller = start(Intent().putExtra("name", "Raptor Sports").putExtra("url", "$base/live/dino/roar123/201.ts")
            .putExtra("current_index", 2).putExtra("category_label", "All Channels"))
        val activity = controller.get()
        assertEquals("$base/live/dino/roar123/201.ts", activity.uri())
        // Either title counts as loaded; the test does not fix which of them is current.
        waitFor("the EPG") { activity.text(R.id.programTitle) == "Live: Tail Ball Final" || activity.text(R.id.programTitle) == "Sports Desk" }
        // The channel number is the 1-based queue position: index 2 shows 3.
        assertEquals("3", activity.text(R.id.channelNumber))

        // Up from the last channel wraps to the first; down from the first wraps to the last.
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("$base/live/dino/roar123/101.ts", activity.uri())
        assertEquals("Dino News", activity.text(R.id.channelName))
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("$base/live/dino/roar123/201.ts", activity.uri())
        // The last-channel key returns to the channel that played before the current one, 101.
        activity.key(KeyEvent.KEYCODE_LAST_CHANNEL)
        assertEquals("$base/live/dino/roar123/101.ts", activity.uri())

        // The mini guide picks a channel.
        activity.findViewById<View>(R.id.miniGuideHint).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.miniGuideList)
        // A RecyclerView has no child views until it is measured and laid out, so a size is forced
        // before asking for a view holder.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        // Position 1 is expected to be the queue's second entry, stream 102.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("$base/live/dino/roar123/102.ts", activity.uri())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.miniGuidePanel).visibility)

        activity.finish()
        // Finishing hands the last channel back as RESULT_OK with current_stream_id, and records
        // it first in RecentStore and in ContinueWatchingStore.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(102, shadowOf(activity).resultIntent.getIntExtra("current_stream_id", -1))
        assertEquals(102, RecentStore.ids(context).first())
        assertEquals(102, ContinueWatchingStore.get(context)?.streamId)
    }

    @Test
    fun lockedChannelAsksForThePinInsteadOfPlaying() {
        val base = xtream()
        ParentalControls.setPin(context, "1234")
        ParentalControls.setChannelLocked(context, 101, true)
        ParentalControls.lockSession()
        // GlobalSearch sends only the index and the label.
        val activity = start(Intent().putExtra("current_index", 2).putExtra("category_label", "Search")).get()
        assertEquals("$base/live/dino/roar123/201.ts", activity.uri())
        // Channel up from index 2 wraps to 101, which is locked, so a PIN dialog shows and
        // playback stays on 201.
        activity.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertEquals("$base/live/dino/roar123/201.ts", activity.uri())
        // Opened on the locked channel, with the PIN dismissed: the info key has no channel to show.
        val locked = start(Intent().putExtra("current_index", 0).putExtra("category_label", "Search")).get()
        ShadowDialog.getLatestDialog().dismiss()
        locked.key(KeyEvent.KEYCODE_INFO)
        assertEquals("", locked.text(R.id.channelNumber))
    }

    @Test
    fun channelSurfingAfterTheTrialOpensThePaywallInstead() {
        val base = xtream()
        // The app started at install time; this install is 8 days old.
        context.getSharedPreferences("dino_tv_billing", Context.MODE_PRIVATE).edit().clear().commit()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime =
            System.currentTimeMillis() - 8 * 86_400_000L
        BillingManager.initialize(context)
        val activity = start(Intent().putExtra("current_index", 2).putExtra("category_label", "Search")).get()
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        // Instead of zapping, the activity starts the paywall with the feature name, and the
        // stream stays on 201.
        assertEquals("Channel surfing", shadowOf(activity).nextStartedActivity.getStringExtra("feature"))
        assertEquals("$base/live/dino/roar123/201.ts", activity.uri())
    }

    @Test
    fun movieSeeksToItsResumePointAndItsControlsWork() {
        // With vod_key and resume_position set, the player starts 120 s in and shows the VOD
        // controls.
        val url = xtream() + "/movie/dino/roar123/1001.mp4"
        val controller = start(Intent().putExtra("url", url).putExtra("name", "Claws of Fury")
            .putExtra("vod_key", "movie_1001").putExtra("resume_position", 120_000L))
        val activity = controller.get()
        val player = activity.player()
        assertEquals(url, activity.uri())
        assertEquals(120_000L, player.currentPosition)
        assertTrue(activity.shown(R.id.vodControls))
        assertEquals("Claws of Fury", activity.text(R.id.nowPlayingTitle))
        activity.click(R.id.vodForward)
        // Forward adds 10 s (120 to 130 s); two rewinds take off 10 s each, ending at 110 s.
        assertEquals(130_000L, player.currentPosition)
        activity.click(R.id.vodRewind)
        activity.click(R.id.vodRewind)
        assertEquals(110_000L, player.currentPosition)
        activity.click(R.id.vodAspectButton)
        // One press of the aspect button switches the resize mode to zoom.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.findViewById<PlayerView>(R.id.playerView).resizeMode)
        activity.click(R.id.subtitlesButton)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The subtitle chooser lists Off first; picking it adds the text track type to the
        // disabled track types.
        assertEquals("Off", dialog.listView.adapter.getItem(0))
        shadowOf(dialog).clickOnItem(0)
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        activity.click(R.id.vodPlayPause)
        assertEquals(false, player.playWhenReady)
        // Pausing the activity saves the position under the vod_key, here 110 s.
        controller.pause()
        assertEquals(110_000L, VodProgressStore.position(context, "movie_1001"))
    }

    @Test
    fun vodProgressIsKeptPastTenSecondsAndClearedNearTheEnd() {
        // Duration is 600 s throughout. A 60 s save is stored, and a later 9 s save, under ten
        // seconds, leaves 60 s in place. A 570 s save is 95% of the way through and clears the
        // entry, so position reads 0.
        VodProgressStore.save(context, "k", 60_000L, 600_000L)
        VodProgressStore.save(context, "k", 9_000L, 600_000L)
        assertEquals(60_000L, VodProgressStore.position(context, "k"))
        VodProgressStore.save(context, "k", 570_000L, 600_000L)
        assertEquals(0L, VodProgressStore.position(context, "k"))
    }

    @Test
    fun trailerPlaysItsUrlFromTheStartAndSavesNothing() {
        val url = xtream() + "/movie/dino/roar123/1002.mkv"
        // No vod_key extra is sent, and after seeking to 60 s and pausing, the vod_progress
        // preferences are still empty.
        val controller = start(Intent().putExtra("url", url).putExtra("name", "Meteor Run — Trailer").putExtra("resume_position", 0L))
        assertEquals(url, controller.get().uri())
        assertEquals(0L, controller.get().player().currentPosition)
        controller.get().player().seekTo(60_000L)
        controller.pause()
        assertTrue(context.getSharedPreferences("vod_progress", 0).all.isEmpty())
    }

    @Test
    fun plexEpisodeReportsItsTimelineSkipsTheIntroAndOffersTheNextEpisode() {
        val plex = PlexStubServer()
        val base = "http://127.0.0.1:${plex.start(0)}"
        stops += plex::stop
        // Passed both to fetchPlaybackInfo and to the activity as plex_token.
        val token = "plxsrv-d1n0-claw"
        // Fetches the stream URL, intro and credits markers, season key and episode index; absent
        // markers and index go to the activity as -1.
        val info = runBlocking { PlexRepository.fetchPlaybackInfo(base, "2111", token) }.getOrThrow()
        val controller = start(Intent().putExtra("url", info.streamUrl).putExtra("name", "Pilot").putExtra("vod_key", "plex_2111")
            .putExtra("resume_position", 70_000L).putExtra("plex_server_url", base).putExtra("plex_token", token)
            .putExtra("plex_rating_key", "2111").putExtra("plex_intro_start", info.introStartMs ?: -1L)
            .putExtra("plex_intro_end", info.introEndMs ?: -1L).putExtra("plex_credits_start", info.creditsStartMs ?: -1L)
            .putExtra("plex_credits_end", info.creditsEndMs ?: -1L).putExtra("plex_season_key", info.seasonRatingKey)
            .putExtra("plex_episode_index", info.episodeIndex ?: -1).putExtra("plex_season_number", 1))
        val activity = controller.get()
        assertEquals(info.streamUrl, activity.uri())
        // Each report's second element is its parameter map; the first one awaited is a playing
        // report at time 70000, the resume point in milliseconds.
        waitFor("the playing report") { plex.reports.any { it.second["state"] == "playing" && it.second["time"] == "70000" } }

        // After one simulated second the button reads Skip intro; pressing it jumps to 120 s, and
        // a further second hides it.
        tick()
        assertEquals("Skip intro", activity.text(R.id.skipIntroButton))
        activity.click(R.id.skipIntroButton)
        assertEquals(120_000L, activity.player().currentPosition)
        tick()
        assertTrue(!activity.shown(R.id.skipIntroButton))

        // The next episode's info arrives asynchronously, so it is awaited before jumping near the
        // end.
        waitFor("the next episode") { activity.nextEpisodePlaybackInfo != null }
        // At 2,800 s the same button is relabelled Skip credits, and the next-episode card appears
        // with series, season, episode and title.
        activity.player().seekTo(2_800_000L)
        tick()
        assertEquals("Skip credits", activity.text(R.id.skipIntroButton))
        assertTrue(activity.shown(R.id.nextEpisodeCard))
        assertEquals("The Valley · S1 · E2 — Drought", activity.text(R.id.nextEpisodeTitle))
        activity.click(R.id.playNextEpisode)
        // Play next starts another activity for rating key 2112, with a stream URL under
        // library/parts/2112/.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("2112", next.getStringExtra("plex_rating_key"))
        assertTrue(next.getStringExtra("url")!!.startsWith("$base/library/parts/2112/"))

        // Tearing the activity down sends a stopped report carrying the last position, 2800000 ms.
        controller.pause().stop().destroy()
        waitFor("the stopped report") { plex.reports.any { it.second["state"] == "stopped" && it.second["time"] == "2800000" } }
    }

    @Test
    fun embyEpisodeNegotiatesReportsInTicksAndPicksThePreferredTracks() {
        val emby = JellyfinStubServer()
        val base = "http://127.0.0.1:${emby.start(0)}"
        stops += emby::stop
        // Signs in to the stub for an access token and user id, then builds the episode's stream
        // URL with that token.
        val auth = runBlocking { JellyfinEmbyRepository.authenticate(base, "dino", "roar123") }.getOrThrow()
        val url = JellyfinEmbyRepository.streamUrl(base, "ep-valley-101", auth.accessToken)
        val controller = start(Intent().putExtra("url", url).putExtra("name", "Pilot").putExtra("vod_key", "emby_ep-valley-101")
            .putExtra("resume_position", 60_000L).putExtra("emby_server_url", base).putExtra("emby_token", auth.accessToken)
            .putExtra("emby_item_id", "ep-valley-101").putExtra("emby_user_id", auth.user.id)
            .putExtra("preferred_audio_lang", "spa").putExtra("preferred_subtitle_lang", "eng"))
        val activity = controller.get()
        assertEquals(url, activity.uri())
        // The preferred languages arrive as three-letter codes (spa, eng) and are applied as
        // two-letter ones (es, en).
        assertEquals(listOf("es"), activity.player().trackSelectionParameters.preferredAudioLanguages)
        assertEquals(listOf("en"), activity.player().trackSelectionParameters.preferredTextLanguages)
        waitFor("the start report") { emby.reports.any { it.first == "Playing" } }
        // The start report is the first the server hears of the item: no progress goes before it.
        val (first, started) = emby.reports.first()
        assertEquals("Playing", first)
        // Positions go out in ticks of 100 ns: the 60 s resume point is 60,000 ms × 10,000 =
        // 600,000,000 ticks.
        assertEquals(600_000_000L, started["PositionTicks"].asLong)
        // The report carries the same PlaySessionId the activity exposes.
        assertEquals(activity.embyPlaySessionId, started["PlaySessionId"].asString)
        waitFor("the next episode") { activity.nextEmbyEpisode?.id == "ep-valley-102" }

        controller.pause().stop().destroy()
        // The stopped report is matched on the same tick position as the start report.
        waitFor("the stopped report") { emby.reports.any { it.first == "Stopped" && it.second["PositionTicks"].asLong == 600_000_000L } }
    }
}
