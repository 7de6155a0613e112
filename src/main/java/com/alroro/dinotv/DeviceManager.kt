package com.alroro.dinotv

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith
import java.util.UUID

/**
 * Tracks which devices belong to the signed-in account.
 *
 * Storage: Firestore doc per user at `userSync/{uid}` with:
 *  - `deviceIds`: array<String>          // authorised device ids
 *  - `purchasedSlots`: number            // paid extra devices
 *  - `deviceMeta`: map<deviceId, {name, platform, lastSeen}>  // friendly names/platform + last-seen for the device list
 *  - `autoBackupDeviceId`: string?       // the device automatic backups run on (blank = undecided)
 *
 * The account may hold [INCLUDED_SLOTS] devices plus one per purchased slot.
 *
 * Each device generates a random id at first run and persists it in app
 * preferences (see [deviceId]).
 */
object DeviceManager {

    private const val PREFS = "dino_tv_device"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_AUTHORIZED = "authorized"
    private const val KEY_LAST_CHECK = "last_check_ms"

    private const val KEY_LIMIT_ENABLED = "device_limit_enabled"
    private const val KEY_IS_AUTO = "is_auto_backup"

    private const val COLLECTION = "userSync"
    private const val AUTO_BACKUP_FIELD = "autoBackupDeviceId"

    const val INCLUDED_SLOTS = 4
    const val SLOT_PRODUCT_ID = "device_slot"

    // How long a cached authorisation is trusted before it is re-verified against Firestore.
    private const val REFRESH_INTERVAL_MS = 24L * 60 * 60 * 1_000

    /**
     * One row of the device list; isThisDevice compares against this device's stored id.
     */
    data class DeviceInfo(
        val id: String,
        val name: String,
        val platform: String,
        val lastSeen: Long,
        val isThisDevice: Boolean
    )

    /**
     * Outcome of registration, authorisation or purchase calls.
     */
    sealed class Result {
        object Ok : Result()

        /**
         * The account is at its device limit and this device isn't one of its devices.
         */
        object LimitReached : Result()
        object NotSignedIn : Result()
        data class Error(val message: String) : Result()
    }

    fun deviceId(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is generated once and reused; apply() persists it asynchronously.
        p.getString(KEY_DEVICE_ID, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        p.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }

    fun wasAuthorized(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTHORIZED, false)

    private fun setAuthorized(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTHORIZED, value).apply()
    }

    fun isRecentlyVerified(context: Context): Boolean {
        // Without the cached authorised flag the timestamp is never consulted.
        if (!wasAuthorized(context)) return false
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_CHECK, 0L)
        // The interval is 86,400,000 ms; a never-written timestamp defaults to 0, so that check is
        // never recent.
        return System.currentTimeMillis() - last < REFRESH_INTERVAL_MS
    }

    private fun markChecked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    fun isLimitEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LIMIT_ENABLED, false)

    fun setLimitEnabled(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LIMIT_ENABLED, value).apply()
    }

    /**
     * Cached flag: is this device the account's auto-backup device?
     */
    fun isThisDeviceAutoBackupCached(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_IS_AUTO, false)

    private fun setAutoCached(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_IS_AUTO, value).apply()
    }

    /**
     * Atomically claims the auto-backup role for this device if the account has none yet.
     *
     * @param cb receives `true` if this device is (now) the auto-backup device. On a read
     *           failure the cached flag is reported instead.
     */
    fun ensureAutoBackupThisDeviceOrClaim(context: Context, cb: (Boolean) -> Unit) {
        // No signed-in user reports false without touching the cached flag.
        val uid = uid() ?: run { cb(false); return }
        val thisId = deviceId(context)

        val doc = FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
        doc.firestore.runTransaction { tx ->
            val snap = tx.get(doc)
            // A blank value counts as no holder, matching the empty string written by
            // removeDevice.
            val current = snap.getString(AUTO_BACKUP_FIELD)?.takeIf { it.isNotBlank() }
            if (current == null) {
                // Merge writes only this field, so the device list and metadata stay intact.
                tx.set(doc, mapOf(AUTO_BACKUP_FIELD to thisId), SetOptions.merge())
                true
            } else {
                current == thisId
            }
        }
            .addOnSuccessListener { isAutoResult ->
                val isAuto = isAutoResult == true
                setAutoCached(context, isAuto)
                cb(isAuto)
            }
            .addOnFailureListener {
                // On failure the cached flag is reported but not changed.
                cb(isThisDeviceAutoBackupCached(context))
            }
    }

    /**
     * Reads who is currently the auto-backup device for this account. Returns via callback
     * the holder's display name (or null) and whether THIS device is the holder.
     */
    fun autoBackupInfo(
        context: Context,
        cb: (holderName: String?, isThisDeviceAuto: Boolean) -> Unit
    ) {
        val uid = uid() ?: run { cb(null, false); return }
        val thisId = deviceId(context)
        FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
            .get()
            .addOnSuccessListener { snap ->
                val holder = snap.getString(AUTO_BACKUP_FIELD)?.takeIf { it.isNotBlank() }
                val thisIsAuto = holder != null && holder == thisId
                setAutoCached(context, thisIsAuto)
                val meta = snap.get("deviceMeta") as? Map<String, Any?> ?: emptyMap()
                // Null when there is no holder or the holder has no metadata name.
                val name = holder?.let { (meta[it] as? Map<String, Any?>)?.get("name") as? String }
                cb(name, thisIsAuto)
            }
            .addOnFailureListener {
                cb(null, isThisDeviceAutoBackupCached(context))
            }
    }

    /**
     * Explicitly make THIS device the automatic-backup device for the account.
     * Writes `autoBackupDeviceId`. On success the cached flag is set.
     */
    fun setThisDeviceAsAutoBackup(context: Context, cb: (ok: Boolean, error: String?) -> Unit) {
        val uid = uid() ?: run { cb(false, "Not signed in."); return }
        val thisId = deviceId(context)
        FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
            .set(mapOf(AUTO_BACKUP_FIELD to thisId), SetOptions.merge())
            .addOnSuccessListener {
                setAutoCached(context, true)
                cb(true, null)
            }
            .addOnFailureListener { e ->
                cb(false, e.localizedMessage ?: "Couldn't set the auto-backup device.")
            }
    }

    /**
     * Any failure reaching Firebase Auth is treated as signed out.
     */
    private fun uid(): String? = try {
        FirebaseAuth.getInstance().currentUser?.uid
    } catch (_: Throwable) {
        null
    }

    /**
     * Registers the current device as authorised if capacity remains, refreshing its
     * metadata. If the account has no auto-backup device yet, this device becomes it.
     * The outcome is then confirmed with [isThisDeviceAuthorized].
     */
    fun registerThisDevice(context: Context, cb: (Result) -> Unit) {
        val uid = uid() ?: run { cb(Result.NotSignedIn); return }
        val thisId = deviceId(context)
        // Falls back to a generic label when the platform gives no model.
        val model = Build.MODEL ?: "Android device"

        val doc = FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
        doc.firestore.runTransaction { tx ->
            val snap = tx.get(doc)
            // A missing document or field gives an empty list, and non-string entries are dropped,
            // so a fresh account starts with no devices.
            val ids = (snap.get("deviceIds") as? List<*>)?.filterIsInstance<String>()?.toMutableList()
                ?: mutableListOf()
            // Limit is included plus purchased, e.g. 4 + 2 purchased slots = 6 devices.
            val purchased = (snap.getLong("purchasedSlots") ?: 0L).toInt()
            val limit = INCLUDED_SLOTS + purchased

            val alreadyIn = ids.contains(thisId)
            // A listed device is re-admitted even if the list already exceeds the limit, so a
            // lower limit never evicts existing devices here.
            if (alreadyIn) {
                // Already registered — no capacity consumed.
            } else if (ids.size >= limit) {
                // Over capacity — DO NOT admit.
                return@runTransaction false
            } else {
                ids.add(thisId)
            }

            val meta = (snap.get("deviceMeta") as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
            // The entry is rewritten on every registration, so an already listed device still gets
            // its name and lastSeen refreshed.
            meta[thisId] = mapOf(
                "name" to model,
                "platform" to "Android",
                "lastSeen" to System.currentTimeMillis()
            )

            val update = mutableMapOf<String, Any?>(
                "deviceIds" to ids,
                "deviceMeta" to meta
            )

            // If the account has no auto-backup device yet, designate THIS device.
            val autoSet: Boolean
            val autoVal = snap.getString(AUTO_BACKUP_FIELD)
            if (autoVal.isNullOrBlank()) {
                update[AUTO_BACKUP_FIELD] = thisId
                autoSet = true
            } else {
                autoSet = false
            }

            // Merge leaves purchasedSlots and any other fields as stored.
            tx.set(doc, update, SetOptions.merge())
            // False covers both "not admitted" and "another device already holds auto-backup", so
            // the caller cannot read membership from this value.
            autoSet
        }.addOnSuccessListener { wasFirst ->
            // Confirm membership against the stored list to decide the result.
            isThisDeviceAuthorized(context) { authorized ->
                val result = if (authorized) Result.Ok else Result.LimitReached
                setAuthorized(context, result is Result.Ok)
                markChecked(context)
                // The auto-backup flag is cached as true only when this device both claimed the
                // role and is now listed.
                if (wasFirst == true && authorized) setAutoCached(context, true)
                cb(result)
            }
        }.addOnFailureListener { e ->
            cb(Result.Error(e.localizedMessage ?: "Couldn't sync devices."))
        }
    }

    /**
     * Checks that this device may use the account's cloud features.
     *
     *  1. Recently verified: allowed without a network call.
     *  2. Never authorised locally: runs the full [registerThisDevice] flow.
     *  3. Otherwise re-reads `deviceIds`; if this device is missing it tries to register again.
     *  4. If the server can't be reached, falls back to the cached authorised flag.
     */
    fun ensureAuthorized(context: Context, cb: (Result) -> Unit) {
        val uid = uid() ?: run { cb(Result.NotSignedIn); return }

        // Fast path: if this device was verified recently, allow without a network call.
        if (isRecentlyVerified(context)) {
            // Skips both the server read and the auto-backup cache refresh.
            cb(Result.Ok); return
        }

        // Never authorised locally yet: do the full register flow (which sets the cached flags itself).
        if (!wasAuthorized(context)) {
            // Register sets the authorised flag and check time from its own re-read.
            registerThisDevice(context, cb)
            return
        }

        // Re-check with the SERVER (the source of truth).
        val thisId = deviceId(context)
        val doc = FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
        doc.get().addOnSuccessListener { snap ->
            val ids = (snap.get("deviceIds") as? List<*>)?.filterIsInstance<String>().orEmpty()
            val autoVal = snap.getString(AUTO_BACKUP_FIELD)?.takeIf { it.isNotBlank() }
            // The auto-backup cache is refreshed before membership is decided, on both outcomes.
            setAutoCached(context, autoVal == thisId)

            if (thisId in ids) {
                setAuthorized(context, true)
                markChecked(context)
                cb(Result.Ok)
            } else {
                // Not in the list any more: try to register again.
                registerThisDevice(context, cb)
            }
        }.addOnFailureListener {
            // Offline / server problem: fall back to the cached flag.
            val ok = wasAuthorized(context)
            cb(if (ok) Result.Ok else Result.Error(it.localizedMessage ?: "Offline"))
        }
    }

    /** Asynchronously checks whether THIS device is listed in the account's deviceIds. */
    fun isThisDeviceAuthorized(context: Context, cb: (Boolean) -> Unit) {
        val uid = uid() ?: run { cb(false); return }
        val thisId = deviceId(context)
        FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
            .get()
            .addOnSuccessListener { snap ->
                val ids = (snap.get("deviceIds") as? List<*>)?.filterIsInstance<String>().orEmpty()
                val inList = thisId in ids
                // Refresh the cache to match the server.
                setAuthorized(context, inList)
                val autoVal = snap.getString(AUTO_BACKUP_FIELD)?.takeIf { it.isNotBlank() }
                setAutoCached(context, autoVal == thisId)
                cb(inList)
            }
            .addOnFailureListener { cb(wasAuthorized(context)) }
    }

    /**
     * Lists the account's devices, most recently seen first, together with the device limit.
     */
    fun listDevices(context: Context, cb: (List<DeviceInfo>, Int) -> Unit) {
        // With no user the limit reported is the included count only.
        val uid = uid() ?: run { cb(emptyList(), INCLUDED_SLOTS); return }
        val thisId = deviceId(context)
        FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
            .get()
            .addOnSuccessListener { snap ->
                val ids = (snap.get("deviceIds") as? List<*>)?.filterIsInstance<String>().orEmpty()
                val purchased = (snap.getLong("purchasedSlots") ?: 0L).toInt()
                val autoVal = snap.getString(AUTO_BACKUP_FIELD)?.takeIf { it.isNotBlank() }
                setAutoCached(context, autoVal == thisId)
                val meta = snap.get("deviceMeta") as? Map<String, Any?> ?: emptyMap()

                val devices = ids.map { id ->
                    val m = meta[id] as? Map<String, Any?>
                    DeviceInfo(
                        id,
                        (m?.get("name") as? String) ?: "Unknown device",
                        (m?.get("platform") as? String) ?: "",
                        (m?.get("lastSeen") as? Number)?.toLong() ?: 0L,
                        id == thisId
                    )
                }.sortedByDescending { it.lastSeen }

                // Reports the same limit registerThisDevice enforces.
                cb(devices, purchased + INCLUDED_SLOTS)
            }
            .addOnFailureListener { cb(emptyList(), INCLUDED_SLOTS) }
    }

    /**
     * Removes a device from the account. If it was the auto-backup device, the
     * account's auto-backup device is cleared.
     */
    fun removeDevice(
        context: Context,
        deviceIdToRemove: String,
        cb: (ok: Boolean, error: String?) -> Unit
    ) {
        val uid = uid() ?: run { cb(false, "Not signed in."); return }
        val doc = FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)

        doc.firestore.runTransaction { tx ->
            val snap = tx.get(doc)
            val ids = (snap.get("deviceIds") as? List<*>)?.filterIsInstance<String>()?.toMutableList()
                ?: mutableListOf()
            ids.remove(deviceIdToRemove)

            val meta = (snap.get("deviceMeta") as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
            meta.remove(deviceIdToRemove)

            val update = mutableMapOf<String, Any?>(
                "deviceIds" to ids,
                "deviceMeta" to meta
            )

            // Compares the stored value directly; a missing field never equals a device id.
            if (snap.getString(AUTO_BACKUP_FIELD) == deviceIdToRemove) {
                // Written as an empty string rather than deleted, and readers treat blank as
                // undecided, so the next registering device claims the role.
                update[AUTO_BACKUP_FIELD] = ""
            }

            tx.set(doc, update, SetOptions.merge())
            // Removing an id that isn't listed still succeeds and rewrites the lists unchanged.
            true
        }.addOnSuccessListener {
            // If we just removed THIS device, drop the cached authorised and auto-backup flags.
            if (deviceIdToRemove == deviceId(context)) {
                setAuthorized(context, false)
                setAutoCached(context, false)
            }
            cb(true, null)
        }.addOnFailureListener { e ->
            cb(false, e.localizedMessage ?: "Couldn't remove device.")
        }
    }

    // Purchase an extra device slot via RevenueCat.
    fun purchaseExtraSlot(activity: Activity, cb: (Result) -> Unit) {
        // Offerings cannot be read until Purchases has been configured.
        if (!Purchases.isConfigured) { cb(Result.Error("Billing isn't ready yet.")); return }
        Purchases.sharedInstance.getOfferingsWith({ err -> cb(Result.Error(err.message)) }) { offerings ->
            val pkg = offerings.all.values.flatMap { it.availablePackages }
                .firstOrNull { it.product.id.substringBefore(":") == SLOT_PRODUCT_ID }
            if (pkg == null) { cb(Result.Error("Extra-device product isn't set up yet.")); return@getOfferingsWith }
            Purchases.sharedInstance.purchaseWith(
                PurchaseParams.Builder(activity, pkg).build(),
                onError = { err, cancelled -> cb(if (cancelled) Result.Ok else Result.Error(err.message)) },
                onSuccess = { _, _ ->
                    // Re-register, retrying while the raised limit isn't visible yet.
                    pollThenRegister(activity, attemptsLeft = 6, cb = cb)
                }
            )
        }
    }

    /**
     * Retries registration every 1.5 s while the limit is still reached, up to
     * [attemptsLeft] more times.
     */
    private fun pollThenRegister(context: Context, attemptsLeft: Int, cb: (Result) -> Unit) {
        registerThisDevice(context) { result ->
            when {
                result is Result.Ok -> cb(Result.Ok)
                // Only LimitReached is retried; NotSignedIn and Error are passed on at once.
                result is Result.LimitReached && attemptsLeft > 0 ->
                    Handler(context.mainLooper).postDelayed(
                        { pollThenRegister(context, attemptsLeft - 1, cb) }, 1_500L
                    )
                else -> cb(result)
            }
        }
    }
}
