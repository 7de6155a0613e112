package com.alroro.dinotv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.isVisible
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityMobileGuideBinding

/**
 * Compact phone guide/player.
 */
class MobileGuideActivity : AppCompatActivity() {
    private var deviceModeSwitchInProgress = false
    private var appliedThemeId = ""

    private var videoZoomIndex = 0
    private val videoZoomModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FILL
    )

    private lateinit var binding: ActivityMobileGuideBinding
    /**
     * Main-looper handler, so the filter runnable touches views on the UI thread.
     */
    private val filterHandler = Handler(Looper.getMainLooper())
    private val filterRunnable = Runnable {
        requestEpgForVisible()
        renderGuide()
    }

    private lateinit var adapter: MobileGuideAdapter
    private lateinit var mobileMiniGuideAdapter: MiniGuideAdapter
    private var mobileMiniGuideRows: List<MobileChannelUi> = emptyList()

    private var searchText = ""

    private lateinit var phoneGestureDetector: GestureDetectorCompat
    private var phoneTouchDownX = 0f
    private var phoneTouchDownY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        appliedThemeId = ThemeManager.current(this)
        // On tablets this hands off to the other guide and returns before binding is inflated, so
        // nothing below runs and binding stays uninitialized for the rest of this instance.
        if (DeviceProfile.shouldUseTabletUi(this)) {
            // Set before the hand-off so other code can tell this instance is being replaced
            // rather than used.
            deviceModeSwitchInProgress = true
            DeviceProfile.launchCorrectGuide(this)
            return
        }
        binding = ActivityMobileGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ApiClient.initialize(applicationContext)

        adapter = MobileGuideAdapter(emptyList(), ::playChannel, ::showChannelOptions)
        binding.channelList.layoutManager = LinearLayoutManager(this)
        binding.channelList.adapter = adapter
        // Without an item animator, frequent row rebinds redraw in place instead of animating.
        binding.channelList.itemAnimator = null
        binding.channelList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Every scroll step asks for EPG data for the rows now on screen.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = requestEpgForVisible()
        })

        // A position past the current rows, or a row with no stream, makes the tap do nothing.
        mobileMiniGuideAdapter = MiniGuideAdapter({ position ->
            mobileMiniGuideRows.getOrNull(position.toInt())?.stream?.let { stream ->
                BillingManager.requireProOrPrompt(
                    this,
                    "Channel surfing"
                ) {
                    playChannel(stream)
                    closeMobileMiniGuide()
                }
            }
        }, {})
        binding.mobileMiniGuideList.layoutManager = LinearLayoutManager(this)
        binding.mobileMiniGuideList.adapter = mobileMiniGuideAdapter
        binding.mobileMiniGuideList.itemAnimator = null
        binding.closeMobileMiniGuide.setOnClickListener { closeMobileMiniGuide() }

        binding.miniGuideButton.setOnClickListener { openMobileMiniGuide() }
        binding.lastChannelButton.setOnClickListener { returnToLastChannel() }
        phoneGestureDetector = GestureDetectorCompat(this, PhonePlayerGestureListener())
        val phoneTouch = View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                // The DOWN position is the start point that handlePhoneSwipe measures against on
                // UP.
                MotionEvent.ACTION_DOWN -> {
                    phoneTouchDownX = event.x
                    phoneTouchDownY = event.y
                }

                MotionEvent.ACTION_UP -> handlePhoneSwipe(event.x, event.y)
            }
            // Every event is fed to the detector and the listener always returns true, so the
            // player consumes all touches, including the DOWN the detector needs.
            phoneGestureDetector.onTouchEvent(event)
            true
        }
        binding.mobilePlayer.setOnTouchListener(phoneTouch)
        binding.playerContainer.setOnTouchListener(phoneTouch)
        binding.mobilePlayer.player = PlayerSession.get(this)
        binding.mobilePlayer.setKeepScreenOn(true)
        PlayerSession.get(this).addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    binding.playerMessage.isVisible = false
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                updateMobilePlayPauseIcon()
                // While playing, the play/pause button stays visible only if the overlay controls
                // are showing.
                if (isPlaying && !binding.playerOverlayControls.isVisible) {
                    binding.mobilePlayPause.isVisible = false
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                binding.playerLoading.isVisible = state == Player.STATE_BUFFERING
            }
            override fun onPlayerError(error: PlaybackException) {
                // An error leaves no buffering spinner behind the message.
                binding.playerLoading.isVisible = false
                binding.playerMessage.text = "This channel could not be played."
                binding.playerMessage.isVisible = true
            }
        })

        binding.groupsButton.setOnClickListener { showCategoryPicker() }
        binding.libraryButton.setOnClickListener { openLibrary() }
        binding.multiviewButton.setOnClickListener { openMultiviewScreen() }
        binding.moreButton.setOnClickListener { showMoreMenu() }
        binding.searchDockButton.setOnClickListener { showChannelSearchDialog() }
        applyNavBarPreferences()

        // A stored index outside 0..2 is clamped, so an old or corrupt value still maps to a valid
        // resize mode.
        videoZoomIndex = getSharedPreferences("mobile_player", MODE_PRIVATE)
            .getInt("video_zoom_index", 0)
            .coerceIn(0, videoZoomModes.lastIndex)
        applyVideoZoomMode(showMessage = false)
        binding.zoomOutButton.setOnClickListener { changeVideoZoom(-1) }
        binding.zoomInButton.setOnClickListener { changeVideoZoom(1) }
        binding.zoomModeLabel.setOnClickListener { changeVideoZoom(1) }

        binding.fullscreenToggle.setOnClickListener {
            if (isFullscreenPlayerActive()) exitManualFullscreen() else enterManualFullscreen()
        }
        binding.mobilePlayPause.setOnClickListener { toggleMobilePlayPause() }
        showPlayerOverlayControls()
        updateLastChannelButton()

        binding.searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchText = s?.toString().orEmpty()
                // Debounce: typing three letters 100 ms apart cancels the earlier posts, so
                // filtering runs once, 180 ms after the last key.
                filterHandler.removeCallbacks(filterRunnable)
                filterHandler.postDelayed(filterRunnable, 180)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        applyPhoneOrientationPreference()
        applyOrientationLayout(resources.configuration.orientation)
        enterImmersiveFullscreen()
        updateAutomaticPictureInPicture()
        refresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so refresh reads the new one, not the intent the activity was
        // created with.
        setIntent(intent)
        refresh()
    }

    /** Player taps: enter fullscreen, or show the overlay controls and channel info when already fullscreen. */
    private inner class PhonePlayerGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Claiming DOWN is what lets the detector go on to report onSingleTapConfirmed for this
         * gesture.
         */
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Outside fullscreen a tap only enters fullscreen, and only with a channel selected;
            // it is consumed either way.
            if (!isFullscreenPlayerActive()) {
                if (selectedStream != null) enterManualFullscreen()
                return true
            }
            showPlayerOverlayControls()
            selectedStream?.let { showChannelInfoOverlay(it) }
            return true
        }
    }

}
