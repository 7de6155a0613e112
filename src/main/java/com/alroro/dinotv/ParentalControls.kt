package com.alroro.dinotv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Parental controls.
 *
 *  - A PIN (stored as a salted SHA-256 hash) gates parental settings.
 *  - A separate "manage lock" toggle, only effective while a PIN is set.
 *  - Channel locking is PER-CHANNEL by stream id.
 *  - Group locking is a SEPARATE notion: a whole category can be locked by
 *    its id, which locks every channel in it.
 *  - Locked channels and groups are blocked while a PIN is set and the
 *    session has not been unlocked.
 */
object ParentalControls {

    private const val PREFS = "dino_tv_parental"
    private const val KEY_HASH = "pin_hash"
    private const val KEY_SALT = "pin_salt"
    /** Locked channel stream ids, stored as strings (see [lockedChannels]). */
    private const val KEY_LOCKED = "locked_channels"
    /** Category ids of fully locked groups. Stored separately from
     * KEY_LOCKED so a group lock never collides with a channel lock. */
    private const val KEY_LOCKED_GROUPS = "locked_groups"
    /** Whether management actions are also protected by the PIN. */
    private const val KEY_MANAGE_LOCK = "manage_lock"

    /** Session trust flag; cleared by [lockSession] and [clearPin]. */
    @Volatile
    private var sessionUnlocked = false

    /**
     * This flag lives only in memory, so it starts locked again whenever the process restarts.
     */
    fun unlockSession() { sessionUnlocked = true }
    fun lockSession() { sessionUnlocked = false }
    fun isSessionUnlocked(): Boolean = sessionUnlocked

    /**
     * A blank stored hash counts as no PIN.
     */
    fun hasPin(context: Context): Boolean =
        prefs(context).getString(KEY_HASH, null)?.isNotBlank() == true

    /** Stores a new PIN, replacing any existing one. */
    fun setPin(context: Context, pin: String) {
        // A fresh 16-byte salt is made on every call, so the same PIN gives a different stored
        // hash each time. Salt and hash are written in one edit so they stay paired.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP)
        val hash = hash(pin, salt)
        prefs(context).edit()
            .putString(KEY_SALT, saltB64)
            .putString(KEY_HASH, hash)
            .apply()
    }

    /** True when [pin] matches the stored PIN. */
    fun checkPin(context: Context, pin: String): Boolean {
        // If the salt or hash is missing, no PIN can match, even an empty one.
        val saltB64 = prefs(context).getString(KEY_SALT, null) ?: return false
        val expected = prefs(context).getString(KEY_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        // Both sides are compared as NO_WRAP Base64 strings, so the encoding flags must stay the
        // same as in setPin.
        return hash(pin, salt) == expected
    }

    /** Removes the PIN, its salt and the manage-lock flag, and relocks the session. */
    fun clearPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_HASH)
            .remove(KEY_SALT)
            .remove(KEY_MANAGE_LOCK)
            .apply()
        // The session is relocked so a PIN set later doesn't inherit the earlier unlock.
        sessionUnlocked = false
    }

    /**
     * A stored manage-lock flag is ignored while no PIN is set.
     */
    fun isManageLockOn(context: Context): Boolean =
        hasPin(context) && prefs(context).getBoolean(KEY_MANAGE_LOCK, false)

    fun setManageLockOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_MANAGE_LOCK, on).apply()
    }

    private fun hash(pin: String, salt: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The salt goes into the digest before the PIN bytes. setPin and checkPin both rely on
        // this order, so changing it would stop every stored PIN from matching.
        md.update(salt)
        return Base64.encodeToString(md.digest(pin.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Category ids of fully locked groups, blank entries skipped. Empty by default. */
    fun lockedGroups(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_LOCKED_GROUPS, emptySet())
            .orEmpty().filter { it.isNotBlank() }.toSet()

    fun isGroupLocked(context: Context, categoryId: String?): Boolean {
        // A null or blank category is never locked, so a stream without a category can only be
        // blocked by its own stream id.
        if (categoryId.isNullOrBlank()) return false
        return categoryId in lockedGroups(context)
    }

    /** Locks or unlocks a whole group by its category id; blank ids are ignored. */
    fun setGroupLocked(context: Context, categoryId: String, locked: Boolean) {
        if (categoryId.isBlank()) return
        val current = lockedGroups(context).toMutableSet()
        if (locked) current += categoryId else current -= categoryId
        prefs(context).edit().putStringSet(KEY_LOCKED_GROUPS, current).apply()
    }

    /** Stream ids the owner explicitly hid/locked. Empty by default. */
    fun lockedChannels(context: Context): Set<Int> =
        prefs(context).getStringSet(KEY_LOCKED, emptySet())
            .orEmpty().mapNotNull { it.toIntOrNull() }.toSet()

    /** True only when this individual stream id is explicitly locked
     * (per-channel) — group membership is NOT considered here. */
    fun isChannelLocked(context: Context, streamId: Int): Boolean =
        streamId in lockedChannels(context)

    /** Locks or unlocks a single channel by its stream id. */
    fun setChannelLocked(context: Context, streamId: Int, locked: Boolean) {
        // lockedChannels drops stored entries that aren't numbers, so writing the set back also
        // removes them.
        val current = lockedChannels(context).toMutableSet()
        if (locked) current += streamId else current -= streamId
        prefs(context).edit()
            .putStringSet(KEY_LOCKED, current.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * Effective lock state of a [stream]: locked either because its own
     * stream id is locked OR because the category it belongs to has been
     * fully locked.
     */
    fun isChannelLockedEffective(context: Context, stream: LiveStream): Boolean =
        isChannelLocked(context, stream.stream_id) ||
            isGroupLocked(context, stream.category_id)

    /** [isChannelLockedEffective] while a PIN is set and the session is locked. */
    fun isChannelBlocked(context: Context, stream: LiveStream): Boolean =
        hasPin(context) && !sessionUnlocked && isChannelLockedEffective(context, stream)

    /** True while a whole group is locked, a PIN is set and the session is locked. */
    fun isGroupBlocked(context: Context, categoryId: String?): Boolean =
        hasPin(context) && !sessionUnlocked && isGroupLocked(context, categoryId)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
