/*
 * Checks the rules behind several settings rows, against shared preferences under Robolectric:
 * when an EPG auto-refresh is due, how the stored font-size index becomes a guide scale, and which
 * device modes can be stored.
 */
package com.alroro.dinotv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the settings rows rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val ui get() = ctx.getSharedPreferences("dino_tv_ui", Context.MODE_PRIVATE)

    @Test
    fun autoRefreshIsDueOnlyPastTheChosenInterval() {
        // With no interval set, auto-refresh is off and is never due, even for the largest elapsed
        // time.
        assertFalse(EpgAutoRefresh.isIntervalDue(ctx, Long.MAX_VALUE))
        EpgAutoRefresh.setIntervalHours(ctx, 4)
        assertFalse(EpgAutoRefresh.isIntervalDue(ctx, 4 * 3_600_000L))
        // Due is strictly later than the interval: exactly 4 hours is not due, and 1 ms more is.
        assertTrue(EpgAutoRefresh.isIntervalDue(ctx, 4 * 3_600_000L + 1))
        // A null elapsed time, with nothing to measure from, is not due.
        assertFalse(EpgAutoRefresh.isIntervalDue(ctx, null))
        assertEquals(listOf("Off", "Every hour", "Every 2 hours"), listOf(0, 1, 2).map(EpgAutoRefresh::label))
    }

    @Test
    fun fontSizeIndexMapsToAGuideScale() {
        // Indexes 0 to 3 give the four scales in order, and an out-of-range index such as 9 falls
        // back to 1.
        assertEquals(listOf(0.85f, 1f, 1.22f, 1.45f, 1f), listOf(0, 1, 2, 3, 9).map {
            ui.edit().putInt("font_size", it).commit()
            GuideFontScale.value(ctx)
        })
    }

    @Test
    fun deviceModeTakesAnExplicitChoiceAndRejectsOthers() {
        // With no stored choice, Robolectric's default configuration resolves to phone.
        assertEquals(DeviceProfile.MODE_PHONE, DeviceProfile.effectiveMode(ctx))
        DeviceProfile.setConfiguredMode(ctx, DeviceProfile.MODE_TABLET)
        assertTrue(DeviceProfile.shouldUseTabletUi(ctx))
        // An unknown mode name throws and leaves the earlier tablet choice stored.
        assertThrows(IllegalArgumentException::class.java) { DeviceProfile.setConfiguredMode(ctx, "watch") }
        assertEquals(DeviceProfile.MODE_TABLET, DeviceProfile.configuredMode(ctx))
    }
}
