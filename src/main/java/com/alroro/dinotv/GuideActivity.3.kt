package com.alroro.dinotv

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alroro.dinotv.databinding.ActivityGuideBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class GuideActivity : AppCompatActivity() {
    private companion object {
        /**
         * Must equal the 16 half-hour labels built in buildTimeline, or the marker range and the
         * timeline labels disagree.
         */
        const val GUIDE_WINDOW_MS = 8L * 60L * 60L * 1000L // 8 hours
        const val CATEGORY_WIDTH_DP = 260
    }

    private lateinit var binding: ActivityGuideBinding
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var guideAdapter: GuideAdapter
    private var guideStartMs = 0L

    // Scale the guide's header texts by the user's guide font scale, then refresh the guide.
    private fun applyGuideFontSize() {
        val scale = GuideFontScale.value(this)
        binding.menuHint.textSize = 16f * scale
        binding.selectedProgramTitle.textSize = 22f * scale
        binding.selectedProgramTime.textSize = 15f * scale
        binding.selectedProgram.textSize = 14f * scale
        binding.currentGroup.textSize = 15f * scale

        applyGuideOptions()
    }

    private fun applyGuideOptions() {
        buildTimeline()
        updateCurrentTimeLine()
        categoryAdapter.notifyDataSetChanged()
        guideAdapter.notifyDataSetChanged()
    }

    private fun updateCurrentTimeLine() {
        val prefs = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
        val show = prefs.getBoolean("show_time_line", false)
        if (!show) {
            binding.currentTimeLine.visibility = View.GONE
            return
        }

        val now = System.currentTimeMillis()
        // The marker is shown only inside [guideStartMs, guideStartMs + 8h); the end is exclusive,
        // so exactly 8 hours past the start hides it.
        if (now < guideStartMs || now >= guideStartMs + GUIDE_WINDOW_MS) {
            binding.currentTimeLine.visibility = View.GONE
            return
        }

        val d = resources.displayMetrics.density
        val offset = GuideTimeScale.timeOffsetPx(now, guideStartMs, d)
        // The offset is measured from the grid's start, so add the category column and subtract
        // the horizontal scroll. At density 2, that is 520 px + offset - scrollX.
        val x = (CATEGORY_WIDTH_DP * d) + offset - binding.timelineScroll.scrollX
        binding.currentTimeLine.translationX = x
        binding.currentTimeLine.visibility = View.VISIBLE
        // Keep the marker above the grid but below the drawers.
        binding.currentTimeLine.bringToFront()
        binding.categoryDrawer.bringToFront()
        binding.utilityDrawer.bringToFront()
    }

    private fun buildTimeline() {
        // Clear the old labels first so repeated rebuilds do not append duplicates.
        binding.timeline.removeAllViews()
        val uiPrefs = getSharedPreferences("dino_tv_ui", MODE_PRIVATE)
        val clock24 = uiPrefs.getBoolean("clock_24_hour", false)
        val pattern = if (clock24) "HH:mm" else "h:mm a"
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        val density = resources.displayMetrics.density
        // One label per 30-minute slot.
        repeat(16) { i ->
            val slot = TextView(this)
            // Each slot is 220 dp wide, so 16 slots cover the 8-hour window.
            slot.width = (220 * density).roundToInt()
            slot.gravity = Gravity.CENTER
            slot.text = format.format(Date(guideStartMs + i * 30L * 60L * 1000L))
            slot.setTextColor(themeColor(slot.context, R.attr.tTextPrimary))
            slot.textSize = 15f * GuideFontScale.value(slot.context)
            binding.timeline.addView(slot)
        }
    }

}
