/*
 * Shows a TV guide as a vertical list of channel rows. Each row has a logo, a name, an optional
 * number and a favorite star, and holds a horizontal list of programs driven by a reused
 * GuideProgramAdapter. All rows share one program view pool. New channel lists arrive through
 * submit, which either rebinds everything or diffs on a single background thread and applies the
 * result on the main thread, guarded by a generation counter. Tap and hold are told apart by a
 * delayed main-looper runnable for both touch and Center/Enter keys, while Menu/M and the
 * secondary mouse button trigger the hold action directly.
 */
package com.alroro.dinotv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.alroro.dinotv.databinding.RowGuideChannelBinding
import java.util.HashSet
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds the current channel list and guide start time, which change only through submit and
 * updateGuideStart. Program callbacks are handed to each row's GuideProgramAdapter, and the
 * channel callbacks are wired to the row's channel info view.
 */
class GuideAdapter(
    private var items: List<GuideChannelUi>,
    private var guideStartMs: Long,
    private val onChannelClick: (LiveStream) -> Unit,
    private val onProgramFocus: (LiveStream, EpgEntry) -> Unit,
    private val onProgramTimelineFocus: (EpgEntry) -> Unit,
    private val onChannelFocus: (LiveStream) -> Unit,
    private val onChannelLongPress: (LiveStream) -> Unit
) : RecyclerView.Adapter<GuideAdapter.Holder>() {
    init {
        // Row ids come from stream_id, so each stream_id is expected to appear once in items for
        // RecyclerView to match rows correctly across updates.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long =
        items[position].stream.stream_id.toLong()
    /**
     * Every row's program list uses this one pool, so program cell views scrolled out of one row
     * can be reused in another row.
     */
    private val programViewPool = RecyclerView.RecycledViewPool()
    /**
     * One worker thread runs the diffs one at a time, in the order submit queued them.
     */
    private val diffExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Bumped by every submit; a finished diff is applied only if its captured value still equals
     * this, so older results are dropped.
     */
    private var submitGeneration = 0

    class Holder(val binding: RowGuideChannelBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Set on the first full bind and kept across rebinds, so later binds resubmit data instead
         * of replacing the inner adapter.
         */
        var programAdapter: GuideProgramAdapter? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = RowGuideChannelBinding.inflate(inflater, parent, false)
        val holder = Holder(binding)
        val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
        // Lets the outer list's prefetch lay out four program cells of a row that is about to
        // scroll into view.
        layoutManager.initialPrefetchItemCount = 4
        holder.binding.programs.layoutManager = layoutManager
        holder.binding.programs.setRecycledViewPool(programViewPool)
        // With no item animator, program changes swap in place without change animations.
        holder.binding.programs.itemAnimator = null
        holder.binding.programs.setItemViewCacheSize(4)
        // Tells the inner RecyclerView that adapter content changes do not alter its own size, so
        // it can skip requesting a relayout.
        holder.binding.programs.setHasFixedSize(true)
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // A partial bind for rows whose programs alone changed: only the program list is
        // resubmitted, skipping the text sizes, logo load and listeners. Any other payload goes to
        // super, which runs the full bind.
        if (payloads.contains(PAYLOAD_PROGRAMS_CHANGED)) {
            val item = items[position]
            // programAdapter is set by the first full bind, and the safe call only skips a holder
            // that never got one.
            holder.programAdapter?.submit(item.stream, item.programs, guideStartMs)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Text sizes and row height scale together. For example, scale 1.2 at density 2 gives a
        // row of (66 × 1.2 × 2).roundToInt() = 158 px and a 21.6 sp name.
        val scale = GuideFontScale.value(holder.binding.root.context)
        holder.binding.channelNumber.textSize = 14f * scale
        holder.binding.channelName.textSize = 18f * scale
        holder.binding.favoriteStar.textSize = 20f * scale
        val density = holder.binding.root.resources.displayMetrics.density
        val rowParams = holder.binding.root.layoutParams
        rowParams.height = (66f * scale * density).roundToInt()
        holder.binding.root.layoutParams = rowParams
        val showNumbers = holder.binding.root.context.getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)
            .getBoolean("show_channel_numbers", true)
        // The number shown is the position plus one rather than a stored value, which is why the
        // diff treats a moved row as changed.
        holder.binding.channelNumber.text = (position + 1).toString()
        holder.binding.channelNumber.visibility = if (showNumbers) View.VISIBLE else View.GONE
        holder.binding.channelName.text = item.stream.name
        holder.binding.favoriteStar.visibility =
            if (item.stream.stream_id in FavoritesStore.ids(holder.binding.root.context)) View.VISIBLE else View.GONE
        // The icon URL is trimmed and HTML-escaped ampersands are turned back into plain ones
        // before loading.
        val logoUrl = item.stream.stream_icon
            .trim()
            .replace("&amp;", "&")
        // Clear the previous logo before loading the new one.
        holder.binding.channelLogo.setImageDrawable(null)
        val channelLogo: ImageView = holder.binding.channelLogo
        val loader: ImageLoader = Coil.imageLoader(channelLogo.context)
        val builder = ImageRequest.Builder(channelLogo.context)
            .data(logoUrl.ifBlank { null } ?: R.mipmap.ic_launcher)
            .target(channelLogo)
        builder.placeholder(R.mipmap.ic_launcher); builder.error(R.mipmap.ic_launcher); builder.fallback(R.mipmap.ic_launcher)
        builder.crossfade(false)
        // Software bitmaps, decoded exactly to fit the logo view's size, cached in memory and on
        // disk.
        builder.allowHardware(false)
        builder.precision(Precision.EXACT)
        builder.scale(Scale.FIT)
        builder.memoryCachePolicy(CachePolicy.ENABLED)
        builder.diskCachePolicy(CachePolicy.ENABLED)
        loader.enqueue(builder.build())
        // The selected state follows focus, and onChannelFocus fires only when focus is gained.
        holder.binding.channelInfo.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            if (hasFocus) onChannelFocus(item.stream)
        }
        // Listeners are reattached on every full bind because they capture this bind's stream.
        attachChannelInteractions(holder.binding.channelInfo, item.stream)
        // A long click on the row itself also triggers the long-press action.
        holder.binding.root.isLongClickable = true
        holder.binding.root.setOnLongClickListener {
            android.util.Log.d("DinoFav", "ROW root onLongClick FIRED id=${item.stream.stream_id}")
            onChannelLongPress(item.stream)
            true
        }
        val cached = holder.programAdapter
        // The first bind creates the program adapter, and later binds push the new stream,
        // programs and guide start into the existing one.
        if (cached == null) {
            holder.programAdapter = GuideProgramAdapter(
                item.stream,
                item.programs,
                guideStartMs,
                onProgramFocus,
                onProgramTimelineFocus,
                onChannelClick,
                onChannelLongPress
            )
            holder.binding.programs.adapter = holder.programAdapter
        } else {
            cached.submit(item.stream, item.programs, guideStartMs)
        }
    }

    /**
     * A long hold (touch, or remote Center/Enter) triggers onChannelLongPress; a short press
     * triggers onChannelClick.
     */
    private fun attachChannelInteractions(view: View, stream: LiveStream) {
        val mainHandler = Handler(Looper.getMainLooper())
        // Finger movement up to this many pixels still counts as a hold.
        val touchSlop = android.view.ViewConfiguration.get(view.context).scaledTouchSlop
        // These locals are captured by the listeners and runnables below, so each call keeps its
        // own state. Touch and key input use separate flags so neither resets the other.
        var downX = 0f
        var downY = 0f
        var touchDown = false
        var touchHoldFired = false
        var keyDown = false
        var keyHoldFired = false
        // Fires only if the finger is still down and no hold has fired yet. Setting touchHoldFired
        // makes the following ACTION_UP skip the click.
        val touchHoldRunnable = Runnable {
            if (touchDown && !touchHoldFired) {
                touchHoldFired = true
                android.util.Log.d("DinoFav", "channelInfo TOUCH-HOLD fired id=${stream.stream_id}")
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onChannelLongPress(stream)
            }
        }
        val keyHoldRunnable = Runnable {
            if (keyDown && !keyHoldFired) {
                keyHoldFired = true
                android.util.Log.d("DinoFav", "channelInfo KEY-HOLD fired id=${stream.stream_id}")
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onChannelLongPress(stream)
            }
        }

        view.isClickable = true
        view.isLongClickable = true
        // Example: a finger held 600 ms lets the runnable fire the long press at 550 ms, and UP
        // then sees touchHoldFired and skips the click. A finger lifted at 300 ms removes the
        // runnable and clicks.
        view.setOnTouchListener { _, ev ->
            // Right/secondary mouse button triggers the long-press action immediately.
            if (ev.buttonState and MotionEvent.BUTTON_SECONDARY != 0 ||
                (ev.actionMasked == MotionEvent.ACTION_BUTTON_PRESS &&
                    ev.actionButton == MotionEvent.BUTTON_SECONDARY)
            ) {
                // Marking the hold as fired stops the following ACTION_UP from also clicking. The
                // event is consumed either way.
                mainHandler.removeCallbacks(touchHoldRunnable)
                touchDown = false
                touchHoldFired = true
                onChannelLongPress(stream)
                return@setOnTouchListener true
            }
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    touchDown = true
                    touchHoldFired = false
                    // Touching the row moves focus to it, so D-pad navigation continues from the
                    // touched channel.
                    view.requestFocus()
                    onChannelFocus(stream)
                    mainHandler.postDelayed(touchHoldRunnable, 550)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moving past the slop cancels the pending hold and clears touchDown, so a
                    // runnable that is already queued does nothing.
                    if (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop) {
                        mainHandler.removeCallbacks(touchHoldRunnable)
                        touchDown = false
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    mainHandler.removeCallbacks(touchHoldRunnable)
                    touchDown = false
                    if (!touchHoldFired) onChannelClick(stream)
                    touchHoldFired = false
                    true
                }
                // A cancelled gesture clears all touch state without clicking.
                MotionEvent.ACTION_CANCEL -> {
                    mainHandler.removeCallbacks(touchHoldRunnable)
                    touchDown = false
                    touchHoldFired = false
                    true
                }
                else -> false
            }
        }
        view.setOnKeyListener { _, keyCode, event ->
            // Releasing the Menu key or the M key triggers the long-press action.
            if (keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_M
            ) {
                // Only the release triggers the action. The press returns false and stays
                // unconsumed.
                if (event.action == KeyEvent.ACTION_UP) {
                    onChannelLongPress(stream)
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
                keyCode != KeyEvent.KEYCODE_ENTER &&
                keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                // Keys other than Center/Enter are not consumed, so D-pad navigation passes
                // through.
                return@setOnKeyListener false
            }
            android.util.Log.d("DinoFav", "channelInfo KEY code=$keyCode action=${if (event.action == KeyEvent.ACTION_DOWN) "DOWN" else if (event.action == KeyEvent.ACTION_UP) "UP" else event.action} repeat=${event.repeatCount} centerKeyDown=$keyDown keyHoldTriggered=$keyHoldFired id=${stream.stream_id} t=${android.os.SystemClock.uptimeMillis()}")
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Only the first down event starts the 550 ms timer, so auto-repeat while held
                    // does not restart it. Any earlier post is removed first so only one stays
                    // queued.
                    if (event.repeatCount == 0) {
                        keyDown = true
                        keyHoldFired = false
                        mainHandler.removeCallbacks(keyHoldRunnable)
                        mainHandler.postDelayed(keyHoldRunnable, 550)
                    }
                    true
                }
                KeyEvent.ACTION_UP -> {
                    // Release cancels a pending hold and clicks only if the hold has not fired.
                    mainHandler.removeCallbacks(keyHoldRunnable)
                    keyDown = false
                    if (!keyHoldFired) onChannelClick(stream)
                    keyHoldFired = false
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Applies a new channel list. When the old and new lists share at least half
     * of their channels, the diff is computed on a background thread and rows whose
     * programs alone changed get the "programs_changed" payload; otherwise the
     * whole list is rebound with notifyDataSetChanged.
     */
    fun submit(newItems: List<GuideChannelUi>) {
        val gen = ++submitGeneration
        val oldItems = items
        val oldCount = oldItems.size
        val newCount = newItems.size
        // An empty old or new list is swapped in directly.
        if (oldCount == 0 || newCount == 0) {
            items = newItems
            notifyDataSetChanged()
            return
        }
        // Only diff when at least half of the channels are shared; otherwise rebind everything.
        val oldIds = HashSet<Int>(oldCount * 2).apply { oldItems.forEach { add(it.stream.stream_id) } }
        val commonIds = newItems.count { it.stream.stream_id in oldIds }
        val overlap = minOf(oldCount, newCount)
        if (commonIds < overlap / 2) {
            items = newItems
            notifyDataSetChanged()
            return
        }

        // The old and new lists are captured, and items keeps the old list until the result is
        // posted, so binds during the diff still match the adapter's current count.
        diffExecutor.execute {
            // With detectMoves false, a channel that moved shows up as a removal plus an
            // insertion.
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldCount
                override fun getNewListSize() = newCount
                // A row keeps its identity by stream_id.
                override fun areItemsTheSame(oldPos: Int, newPos: Int) =
                    oldItems[oldPos].stream.stream_id == newItems[newPos].stream.stream_id
                // A row that moved is changed too, as its channel number is its position.
                override fun areContentsTheSame(oldPos: Int, newPos: Int) =
                    oldPos == newPos && oldItems[oldPos] == newItems[newPos]
                // The lightweight payload is sent only when the stream and position are equal and
                // just the programs differ. Any other change returns null and gets a full rebind.
                override fun getChangePayload(oldPos: Int, newPos: Int): Any? {
                    // The payload requires the same position and an equal stream, with only the
                    // program lists different.
                    val same = oldPos == newPos && oldItems[oldPos].stream == newItems[newPos].stream
                    return if (same && oldItems[oldPos].programs != newItems[newPos].programs) {
                        PAYLOAD_PROGRAMS_CHANGED
                    } else {
                        null
                    }
                }
            }, false)
            // Applying the result on the main thread keeps items and the notify calls on the
            // thread that runs the binds.
            mainHandler.post {
                // Drop results superseded by a newer submit.
                if (gen != submitGeneration) return@post
                // items must be replaced before dispatching, because the notify calls trigger
                // binds that read the new list.
                items = newItems
                result.dispatchUpdatesTo(this)
            }
        }
    }

    fun updateGuideStart(newGuideStartMs: Long) {
        // An unchanged start time does nothing. A new one rebinds every row, and each row's
        // program adapter receives it through submit.
        if (guideStartMs == newGuideStartMs) return
        guideStartMs = newGuideStartMs
        notifyDataSetChanged()
    }

    private companion object {
        /**
         * Marks a rebind in which only a row's programs changed.
         */
        const val PAYLOAD_PROGRAMS_CHANGED = "programs_changed"
    }
}

/**
 * Tap/hold detection for any view, like attachChannelInteractions but with a 500 ms threshold, no
 * focus request and no secondary mouse button. A held key also fires the hold on its first repeat
 * event.
 */
internal fun View.attachTapHold(
    onTap: () -> Unit,
    onHold: () -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    // Touch state
    var touchStartX = 0f
    var touchStartY = 0f
    var touchDown = false
    var touchFired = false
    // Fires onHold only while the touch is still down and before a hold has fired, so ACTION_UP
    // then skips onTap.
    val touchRunnable = Runnable {
        if (touchDown && !touchFired) {
            touchFired = true
            Log.d("DinoFav", "programCell TOUCH-HOLD fired")
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onHold()
        }
    }

    // D-pad / Enter key state
    var keyDown = false
    var keyFired = false
    val keyRunnable = Runnable {
        if (keyDown && !keyFired) {
            keyFired = true
            Log.d("DinoFav", "programCell KEY-HOLD fired")
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onHold()
        }
    }

    isClickable = true
    isLongClickable = true

    setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.x
                touchStartY = event.y
                touchDown = true
                touchFired = false
                // A touch held 500 ms without moving past the slop runs touchRunnable.
                handler.postDelayed(touchRunnable, 500L)
                true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(touchRunnable)
                touchDown = false
                if (!touchFired) {
                    onTap()
                }
                touchFired = false
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past the slop cancels the pending hold.
                if (abs(event.x - touchStartX) > touchSlop || abs(event.y - touchStartY) > touchSlop) {
                    handler.removeCallbacks(touchRunnable)
                    touchDown = false
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(touchRunnable)
                touchDown = false
                touchFired = false
                true
            }
            else -> false
        }
    }

    setOnKeyListener { _, keyCode, event ->
        // Releasing the menu or M key triggers the hold action directly.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_M) {
            if (event.action == KeyEvent.ACTION_UP) {
                onHold()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
            keyCode != KeyEvent.KEYCODE_ENTER &&
            keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER
        ) return@setOnKeyListener false

        val action = when (event.action) {
            KeyEvent.ACTION_DOWN -> "DOWN"
            KeyEvent.ACTION_UP -> "UP"
            else -> event.action
        }
        Log.d("DinoFav", "programCell KEY code=$keyCode action=$action repeat=${event.repeatCount} " +
            "keyDown=$keyDown keyTriggered=$keyFired t=${SystemClock.uptimeMillis()}")

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Whichever comes first fires onHold: the 500 ms timer or the first repeat event.
                // keyFired stops the other from firing it again.
                if (event.repeatCount == 0) {
                    keyDown = true
                    keyFired = false
                    handler.postDelayed(keyRunnable, 500L)
                } else if (!keyFired) {
                    // Repeat events while the key is held fire the hold once.
                    keyFired = true
                    handler.removeCallbacks(keyRunnable)
                    onHold()
                }
                true
            }
            KeyEvent.ACTION_UP -> {
                // Release cancels the timer and taps only if no hold fired, then resets for the
                // next press.
                handler.removeCallbacks(keyRunnable)
                keyDown = false
                if (!keyFired) {
                    onTap()
                }
                keyFired = false
                true
            }
            else -> false
        }
    }
}
