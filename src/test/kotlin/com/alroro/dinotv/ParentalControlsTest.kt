/*
 * Checks ParentalControls through the Robolectric application context: how the PIN is stored,
 * checked, replaced and cleared, and how channel and group locks combine with the PIN and the
 * session lock. In the second test the order of calls matters, because locks and the manage lock
 * set before any PIN exists have no effect until setPin and lockSession have run.
 */
package com.alroro.dinotv

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParentalControlsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Reads the stored PIN value straight from the class's preferences file, so the test sees what
     * is persisted rather than what checkPin reports.
     */
    private fun stored() = ctx.getSharedPreferences("dino_tv_parental", Context.MODE_PRIVATE).getString("pin_hash", null)

    @Test
    fun pinIsStoredSaltedAndHashedAndChecked() {
        // With no PIN stored, even an empty guess is rejected.
        assertFalse(ParentalControls.checkPin(ctx, ""))
        ParentalControls.setPin(ctx, "1234")
        val first = stored()
        assertNotEquals("1234", first)
        assertTrue(ParentalControls.checkPin(ctx, "1234"))
        assertFalse(ParentalControls.checkPin(ctx, "4321"))
        // Setting the same PIN again stores a different value, which shows each call uses a new
        // salt, while checkPin still accepts the PIN.
        ParentalControls.setPin(ctx, "1234")
        assertNotEquals(first, stored())
        assertTrue(ParentalControls.checkPin(ctx, "1234"))
        ParentalControls.unlockSession()
        ParentalControls.clearPin(ctx)
        // Clearing the PIN also ends the unlocked session, so all three checks must be false.
        assertFalse(ParentalControls.hasPin(ctx) || ParentalControls.checkPin(ctx, "1234") || ParentalControls.isSessionUnlocked())
    }

    @Test
    fun lockedChannelsAndGroupsBlockOnlyWithPinWhileSessionLocked() {
        val news = LiveStream(stream_id = 101, name = "Dino News", category_id = "1")
        val sports = LiveStream(stream_id = 201, name = "Raptor Sports", category_id = "2")
        // Empty category id; locking group "" below still leaves this channel unblocked, as
        // checked later.
        val loose = LiveStream(stream_id = 9, name = "Loose", category_id = "")
        ParentalControls.setChannelLocked(ctx, 101, true)
        ParentalControls.setGroupLocked(ctx, "2", true)
        ParentalControls.setGroupLocked(ctx, "", true)
        ParentalControls.setManageLockOn(ctx, true)
        // Without a PIN nothing is blocked and the manage lock is off.
        assertFalse(ParentalControls.isChannelBlocked(ctx, news) || ParentalControls.isGroupBlocked(ctx, "2"))
        assertFalse(ParentalControls.isManageLockOn(ctx))
        ParentalControls.setPin(ctx, "0000")
        ParentalControls.lockSession()
        assertTrue(ParentalControls.isManageLockOn(ctx))
        assertTrue(ParentalControls.isChannelBlocked(ctx, news))
        // Sports has no channel lock of its own, only its group 2 is locked, so it is blocked
        // through its group.
        assertTrue(ParentalControls.isChannelBlocked(ctx, sports))
        assertTrue(ParentalControls.isGroupBlocked(ctx, "2"))
        assertFalse(ParentalControls.isChannelBlocked(ctx, loose) || ParentalControls.isGroupBlocked(ctx, "1"))
        ParentalControls.unlockSession()
        assertFalse(ParentalControls.isChannelBlocked(ctx, news) || ParentalControls.isGroupBlocked(ctx, "2"))
        ParentalControls.lockSession()
        // Unlocking the channel unblocks news even while the session is locked, since its group 1
        // is not locked.
        ParentalControls.setChannelLocked(ctx, 101, false)
        assertFalse(ParentalControls.isChannelBlocked(ctx, news))
    }
}
