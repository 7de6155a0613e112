package com.alroro.dinotv

import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.logOutWith
import org.json.JSONArray
import org.json.JSONObject

/**
 * Optional cloud backup of the user's settings (providers, media servers, Plex
 * token, favorites, folders, hidden lists, UI prefs) to Firestore, tied to a
 * Firebase account.
 *
 * If no web client ID is bundled, [isConfigured] is false.
 */
object CloudSyncManager {

    // Snapshot format version written into every backup.
    private const val SYNC_VERSION = 2
    private const val COLLECTION = "userSync"
    private const val LOCAL_PREFS = "dino_tv_cloud_sync"
    private const val KEY_LAST_BACKUP_MS = "last_backup_ms"
    private const val KEY_LAST_BACKUP_DEVICE = "last_backup_device"
    private const val KEY_SYNC_INITIALIZED = "sync_initialized"

    // SharedPreferences files synced as settings.
    private const val PREFS_UI = "dino_tv_ui"
    private const val PREFS_THEME = "dino_tv_theme"

    // ---------- Availability ----------

    /** Looks up the web client ID straight from resources — no FirebaseApp needed,
     *  which keeps this safe when google-services is absent from the build. */
    private fun webClientId(context: Context): String? {
        val resId = context.resources.getIdentifier(
            "default_web_client_id", "string", context.packageName
        )
        // 0 means the resource isn't in this build; a blank string also counts as not configured.
        if (resId == 0) return null
        val value = runCatching { context.getString(resId) }.getOrNull()
        return value?.takeIf { it.isNotBlank() }
    }

    /** Whether a real Firebase/Google client is bundled and sync can be used. */
    fun isConfigured(context: Context): Boolean = webClientId(context) != null

    // ---------- Auth ----------

    fun currentUser(): com.google.firebase.auth.FirebaseUser? =
        runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()

    fun isSignedIn(): Boolean = currentUser() != null
    fun accountEmail(): String? = currentUser()?.email

    fun signInClient(context: Context): GoogleSignInClient? {
        val webId = webClientId(context) ?: return null
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webId)
            .requestEmail()
            .build()
        return GoogleSignIn.getClient(context.applicationContext, gso)
    }

    /** Exchange the Google Sign-In activity result for a Firebase sign-in. */
    fun handleSignInResult(context: Context, data: Intent?, cb: (Boolean, String?) -> Unit) {
        val account = try {
            // getResult rethrows a failed task's ApiException, handled below; a failure of any
            // other type is not caught here.
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(com.google.android.gms.common.api.ApiException::class.java)
        } catch (e: com.google.android.gms.common.api.ApiException) {
            cb(false, "Google sign-in failed (code ${e.statusCode}).")
            return
        }
        val idToken = account?.idToken
        // Without a token no Firebase credential can be built, so sign-in stops here.
        if (idToken.isNullOrBlank()) {
            cb(false, "Google didn't return a sign-in token. Check the Firebase OAuth setup.")
            return
        }
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnSuccessListener { res ->
                // Log RevenueCat in as this uid; purchases are reconciled once that succeeds.
                res.user?.uid?.let { aliasRevenueCat(context, it) }
                cb(true, res.user?.email)
            }
            .addOnFailureListener { cb(false, it.localizedMessage ?: "Firebase sign-in failed.") }
    }

    /**
     * "Sign in with Apple" via Firebase's generic Apple OAuth provider. Resumes a
     * pending sign-in if there is one, otherwise starts the provider flow from
     * [activity].
     */
    fun signInWithApple(activity: android.app.Activity, cb: (Boolean, String?) -> Unit) {
        val auth = FirebaseAuth.getInstance()
        val provider = com.google.firebase.auth.OAuthProvider.newBuilder("apple.com")
        provider.scopes = listOf("email", "name")
        // A sign-in already in progress, for example after the activity was recreated, is resumed
        // instead of starting a second flow.
        val pending = auth.pendingAuthResult   // resume a flow in progress
        val task = pending
            ?: auth.startActivityForSignInWithProvider(activity, provider.build())
        task
            .addOnSuccessListener { res ->
                // Alias + reconcile (same as Google).
                res.user?.uid?.let { aliasRevenueCat(activity, it) }
                cb(true, res.user?.email)
            }
            .addOnFailureListener { cb(false, it.localizedMessage ?: "Apple sign-in failed.") }
    }

    // ---------- Signed-in provider linking ----------

    /** Provider IDs on the current Firebase user, e.g. "google.com", "apple.com". */
    fun linkedProviderIds(): Set<String> =
        currentUser()?.providerData?.mapNotNull { it.providerId }?.toSet() ?: emptySet()

    fun bothProvidersLinked(): Boolean {
        val ids = linkedProviderIds()
        return "google.com" in ids && "apple.com" in ids
    }

    /** Add an Apple identity to the CURRENTLY signed-in account. */
    fun linkApple(activity: android.app.Activity, cb: (Boolean, String?) -> Unit) {
        val user = currentUser() ?: return cb(false, "Sign in first.")
        val provider = com.google.firebase.auth.OAuthProvider.newBuilder("apple.com")
        provider.scopes = listOf("email", "name")
        user.startActivityForLinkWithProvider(activity, provider.build())
            .addOnSuccessListener { cb(true, it.user?.email) }
            .addOnFailureListener { cb(false, linkErrorMessage(it)) }
    }

    /** Add a Google identity to the CURRENTLY signed-in account from a Google
     *  Sign-In activity result. */
    fun handleGoogleLinkResult(data: Intent?, cb: (Boolean, String?) -> Unit) {
        val account = try {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(com.google.android.gms.common.api.ApiException::class.java)
        } catch (e: com.google.android.gms.common.api.ApiException) {
            return cb(false, "Google sign-in failed (code ${e.statusCode}).")
        }
        val idToken = account?.idToken
        if (idToken.isNullOrBlank()) return cb(false, "Google didn't return a sign-in token.")
        val user = currentUser() ?: return cb(false, "Sign in first.")
        user.linkWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(idToken, null))
            .addOnSuccessListener { cb(true, it.user?.email) }
            .addOnFailureListener { cb(false, linkErrorMessage(it)) }
    }

    /**
     * Known Firebase link errors get user-facing text; any other exception falls back to its own
     * message.
     */
    private fun linkErrorMessage(e: Exception): String = when (
        (e as? com.google.firebase.auth.FirebaseAuthException)?.errorCode
    ) {
        "ERROR_CREDENTIAL_ALREADY_IN_USE", "ERROR_EMAIL_ALREADY_IN_USE" ->
            "That sign-in already belongs to a separate account. Sign in with it directly instead, or remove that account first."
        "ERROR_PROVIDER_ALREADY_LINKED" -> "That sign-in method is already linked to this account."
        else -> e.localizedMessage ?: "Couldn't link that sign-in method."
    }

    fun signOut(context: Context, cb: () -> Unit = {}) {
        // The next account signed in here has to opt in to sync again.
        setSyncInitialized(context, false)
        // Clear this sync passcode, then sign out of Firebase, Google and RevenueCat.
        SyncCrypto.clearPasscode(context)
        // Each sign-out is wrapped on its own so one failure doesn't skip the rest, and cb always
        // runs.
        runCatching { FirebaseAuth.getInstance().signOut() }
        runCatching { signInClient(context)?.signOut() }
        // sharedInstance is only touched once Purchases is configured; logout errors are ignored.
        if (Purchases.isConfigured) runCatching { Purchases.sharedInstance.logOutWith({}, {}) }
        cb()
    }

    /**
     * Logs RevenueCat in as the Firebase uid so the same subscription is recognized
     * on every signed-in device, then reconciles purchases on this device via
     * [BillingManager.reconcileAfterLogin].
     */
    private fun aliasRevenueCat(context: Context, appUserId: String) {
        if (!Purchases.isConfigured) return
        // The login callback keeps only the application context, not the caller's context.
        val appContext = context.applicationContext
        runCatching {
            // Login errors are ignored; purchases are reconciled only after a successful login.
            Purchases.sharedInstance.logInWith(
                appUserId,
                onError = {},
                onSuccess = { _, _ -> BillingManager.reconcileAfterLogin(appContext) },
            )
        }
    }

    // ---------- Sync ----------

    /**
     * Upload a fresh snapshot. The existing backup (decrypted with the stored
     * passcode) is used as the base, and this device's current data is written over
     * it. If no passcode is set, the upload is refused so credentials are never
     * stored in the clear.
     */
    fun backupNow(context: Context, cb: (Boolean, String?) -> Unit) {
        val uid = currentUser()?.uid ?: return cb(false, "Sign in first.")
        val passcode = SyncCrypto.storedPasscode(context)
        // Checked before any network call; an empty passcode counts as unset.
        if (passcode.isNullOrEmpty()) return cb(false, "Set a backup passcode first.")
        // Taken before the read, so updatedAt is the time the backup was requested, not when the
        // write landed.
        val ts = System.currentTimeMillis()
        val device = Build.MODEL ?: "device"
        val doc = FirebaseFirestore.getInstance().collection(COLLECTION).document(uid)
        // Read the current document first: its salt is reused so the passcode keeps working across
        // uploads, and its payload becomes the base the new snapshot is merged into. A fresh salt
        // is made only when none is stored.
        doc.get().addOnSuccessListener { snapshot ->
            val salt = snapshot.getString("encSalt")?.takeIf { it.isNotBlank() } ?: SyncCrypto.newSalt()
            val existingPayload = snapshot.getString("payload")
            val existing = if (existingPayload.isNullOrBlank()) {
                JSONObject()
            } else {
                // An unencrypted payload from an older backup is merged as plain JSON; the upload
                // below is encrypted either way.
                val existingJson = if (SyncCrypto.isEncrypted(existingPayload)) {
                    SyncCrypto.decrypt(existingPayload, passcode, salt)
                } else {
                    existingPayload
                }
                // A null here means the stored passcode can't open the existing backup. Stopping
                // before any write keeps that backup from being replaced by one sealed under a
                // different passcode.
                if (existingJson == null) {
                    cb(false, "Couldn't unlock the existing backup to merge into it — check your backup passcode.")
                    return@addOnSuccessListener
                }
                // A payload that opens but isn't valid JSON is dropped, and the snapshot is built
                // from an empty base instead.
                runCatching { JSONObject(existingJson) }.getOrElse { JSONObject() }
            }
            val root = runCatching { buildSnapshot(context, existing) }.getOrNull()
                ?: return@addOnSuccessListener cb(false, "Couldn't read your data to back up.")
            val payload = runCatching { SyncCrypto.encrypt(root.toString(), passcode, salt) }.getOrNull()
                ?: return@addOnSuccessListener cb(false, "Couldn't encrypt your backup.")
            val updates = hashMapOf<String, Any>(
                "version" to SYNC_VERSION.toLong(), "device" to device, "updatedAt" to ts,
                "encSalt" to salt,                 // ensure the salt is stored
                "payload" to payload,              // fresh snapshot replaces the old backup
            )
            // Merge overwrites only these five fields; any other fields on the document are left
            // as they are.
            doc.set(updates, SetOptions.merge())
                .addOnSuccessListener {
                    // Local status and the sync flag change only after the write succeeds.
                    rememberBackup(context, ts, device)
                    // A successful backup enables silent backups from now on.
                    setSyncInitialized(context, true)
                    cb(true, null)
                }
                .addOnFailureListener { cb(false, it.localizedMessage ?: "Backup failed.") }
        }.addOnFailureListener { cb(false, it.localizedMessage ?: "Backup failed.") }
    }

    /**
     * Restore the account's cloud snapshot onto this device, decrypting it with the
     * stored passcode. [cb] gets (ok, backup-device) on success and (false,
     * error-message) on failure.
     */
    fun restoreNow(context: Context, cb: (Boolean, String?) -> Unit) {
        val uid = currentUser()?.uid ?: return cb(false, "Sign in first.")
        FirebaseFirestore.getInstance().collection(COLLECTION).document(uid).get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) return@addOnSuccessListener cb(false, "No cloud backup found for this account yet.")
                val stored = snap.getString("payload")
                if (stored.isNullOrBlank()) return@addOnSuccessListener cb(false, "The cloud backup was empty.")
                // A plain payload restores without any passcode.
                val payload = if (SyncCrypto.isEncrypted(stored)) {
                    val passcode = SyncCrypto.storedPasscode(context)
                    if (passcode.isNullOrEmpty()) {
                        return@addOnSuccessListener cb(false, "This backup is encrypted. Enter your backup passcode to restore.")
                    }
                    // A missing salt can't decrypt anything, so it is reported the same way as a
                    // wrong passcode.
                    val salt = snap.getString("encSalt")?.takeIf { it.isNotBlank() }
                    salt?.let { SyncCrypto.decrypt(stored, passcode, it) }
                        ?: return@addOnSuccessListener cb(false, "Wrong backup passcode — couldn't unlock this backup.")
                } else {
                    stored
                }
                val root = runCatching { JSONObject(payload) }.getOrElse {
                    return@addOnSuccessListener cb(false, "The cloud backup couldn't be read.")
                }
                // Stores are written one after another, so a failure partway leaves the earlier
                // sections already restored.
                runCatching { applySnapshot(context, root) }
                    .getOrElse {
                        return@addOnSuccessListener cb(false, it.localizedMessage ?: "Restore failed while applying data.")
                    }
                // A backup without updatedAt is recorded as 0.
                rememberBackup(context, snap.getLong("updatedAt") ?: 0L, snap.getString("device") ?: "")
                setSyncInitialized(context, true)
                cb(true, snap.getString("device"))
            }
            .addOnFailureListener { cb(false, it.localizedMessage ?: "Couldn't reach the cloud.") }
    }

    // ---------- Status ----------

    /**
     * Backs up silently when sync is configured, the user is signed in and unlocked,
     * sync has been initialized on this device, and [DeviceManager] allows this
     * device to auto-backup.
     */
    fun backupSilentIfEligible(context: Context) {
        if (!isConfigured(context)) return
        if (!isSignedIn()) return
        if (!BillingManager.isEffectivelyUnlocked(context)) return
        if (!isSyncInitialized(context)) return // explicit opt-in required first
        // The backup's result is discarded, so failures here stay silent.
        DeviceManager.ensureAutoBackupThisDeviceOrClaim(context) { allowed ->
            if (allowed) runCatching { backupNow(context) { _, _ -> } }
        }
    }

    /**
     * False until a backup or restore succeeds on this device; signOut resets it.
     */
    fun isSyncInitialized(context: Context): Boolean =
        context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SYNC_INITIALIZED, false)

    private fun setSyncInitialized(context: Context, value: Boolean) {
        context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SYNC_INITIALIZED, value).apply()
    }

    fun lastBackupMs(context: Context): Long =
        context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_BACKUP_MS, 0L)

    fun lastBackupDevice(context: Context): String? =
        context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE).getString(KEY_LAST_BACKUP_DEVICE, null)

    private fun rememberBackup(context: Context, ts: Long, device: String) {
        context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_BACKUP_MS, ts).putString(KEY_LAST_BACKUP_DEVICE, device).apply()
    }

    // ---------- Snapshot serialization ----------

    private fun buildSnapshot(context: Context, base: JSONObject = JSONObject()): JSONObject {
        // Writes into base in place, so any key of the old backup that this method never sets
        // carries over unchanged: a plexToken when this device has none, or a folder no longer
        // listed in FavoriteCollectionsStore.folders.
        val root = base
        root.put("version", SYNC_VERSION)
        root.put("device", Build.MODEL ?: "device")

        // Providers
        val providers = JSONObject()
        providers.put("profiles", JSONArray(ProviderProfileStore.exportProfilesJson(context)))
        providers.put("activeId", ProviderProfileStore.activeId(context))
        providers.put("freeProviderId", ProviderProfileStore.freeProviderId(context))
        root.put("providers", providers)

        // Media servers + Plex token
        root.put("mediaServers", JSONArray(MediaServerProfileStore.exportProfilesJson(context)))
        // Written only when a token exists; otherwise the previous backup's token stays in the
        // merged snapshot.
        PlexAccountStore.token(context)?.let { root.put("plexToken", it) }

        // Favorites, their order + folders
        root.put("favorites", JSONArray(FavoritesStore.ids(context).toList()))
        root.put("favoriteOrder", JSONArray(FavoriteOrderStore.get(context)))
        val folders = JSONObject()
        // Only folders in FavoriteCollectionsStore.folders are written; applySnapshot restores the
        // same list.
        FavoriteCollectionsStore.folders.forEach { f ->
            folders.put(f, JSONArray(FavoriteCollectionsStore.ids(context, f).toList()))
        }
        root.put("favoriteCollections", folders)

        // Hidden lists (by name)
        root.put("hiddenChannels", JSONArray(HiddenChannelsStore.hiddenNames(context).toList()))
        root.put("hiddenGroups", JSONArray(HiddenGroupsStore.hiddenNames(context).toList()))

        // UI preferences
        val settings = JSONObject()
        settings.put(PREFS_UI, prefsToJson(context, PREFS_UI))
        settings.put(PREFS_THEME, prefsToJson(context, PREFS_THEME))
        root.put("settings", settings)
        return root
    }

    /**
     * Each section is applied only if its key is present; a missing key leaves that local data
     * unchanged rather than clearing it.
     */
    private fun applySnapshot(context: Context, root: JSONObject) {
        // Providers
        root.optJSONObject("providers")?.let { p ->
            ProviderProfileStore.importFromCloud(
                context,
                p.optJSONArray("profiles")?.toString() ?: "[]",
                p.optString("activeId", ""),
                p.optString("freeProviderId", ""),
            )
        }

        // Media servers, Plex token + favorites
        root.optJSONArray("mediaServers")?.let {
            MediaServerProfileStore.importFromCloud(context, it.toString())
        }
        // A blank or missing token never clears the locally saved one.
        root.optString("plexToken", "").takeIf { it.isNotBlank() }?.let {
            PlexAccountStore.saveToken(context, it)
        }
        // Non-numeric entries read as 0 through optInt.
        root.optJSONArray("favorites")?.let { FavoritesStore.setIds(context, it.toIntSet()) }
        root.optJSONArray("favoriteOrder")?.let { FavoriteOrderStore.save(context, it.toIntList()) }
        root.optJSONObject("favoriteCollections")?.let { folders ->
            FavoriteCollectionsStore.folders.forEach { f ->
                folders.optJSONArray(f)?.let { FavoriteCollectionsStore.setIds(context, f, it.toIntSet()) }
            }
        }

        // Hidden lists are restored by name.
        root.optJSONArray("hiddenChannels")?.let { HiddenChannelsStore.restoreNames(context, it.toStringSet()) }
        root.optJSONArray("hiddenGroups")?.let { HiddenGroupsStore.restoreNames(context, it.toStringSet()) }

        root.optJSONObject("settings")?.let { s ->
            s.optJSONObject(PREFS_UI)?.let { applyPrefsJson(context, PREFS_UI, it) }
            s.optJSONObject(PREFS_THEME)?.let { applyPrefsJson(context, PREFS_THEME, it) }
        }
    }

    // ---------- SharedPreferences <-> JSON (type-preserving) ----------

    private fun prefsToJson(context: Context, name: String): JSONObject {
        // Each value is tagged with its type so Int vs Long and Float vs Double come back as the
        // same SharedPreferences type. Float goes into JSON as a double and is narrowed back on
        // apply.
        val all = context.getSharedPreferences(name, Context.MODE_PRIVATE).all
        val o = JSONObject()
        for ((k, v) in all) {
            val e = JSONObject()
            when (v) {
                is Boolean -> { e.put("t", "b"); e.put("v", v) }
                is Int -> { e.put("t", "i"); e.put("v", v) }
                is Long -> { e.put("t", "l"); e.put("v", v) }
                is Float -> { e.put("t", "f"); e.put("v", v.toDouble()) }
                is String -> { e.put("t", "s"); e.put("v", v) }
                is Set<*> -> { e.put("t", "ss"); e.put("v", JSONArray(v.map { it.toString() })) }
                else -> continue // skip unknown types rather than guess
            }
            o.put(k, e)
        }
        return o
    }

    private fun applyPrefsJson(context: Context, name: String, o: JSONObject) {
        // Keys in the snapshot overwrite local values; local keys absent from it are kept, since
        // the editor is never cleared.
        val ed = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        for (k in o.keys()) {
            val e = o.optJSONObject(k) ?: continue
            // A missing or unknown tag is skipped, leaving that local key untouched.
            when (e.optString("t")) {
                "b" -> ed.putBoolean(k, e.optBoolean("v"))
                "i" -> ed.putInt(k, e.optInt("v"))
                "l" -> ed.putLong(k, e.optLong("v"))
                "f" -> ed.putFloat(k, e.optDouble("v").toFloat())
                "s" -> ed.putString(k, e.optString("v"))
                "ss" -> {
                    val arr = e.optJSONArray("v") ?: JSONArray()
                    val set = mutableSetOf<String>()
                    for (i in 0 until arr.length()) set.add(arr.optString(i))
                    ed.putStringSet(k, set)
                }
            }
        }
        // One apply, so the whole file is committed together.
        ed.apply()
    }

    // ---------- JSON array helpers ----------

    private fun JSONArray.toIntList(): List<Int> =
        (0 until length()).map { optInt(it) }
    /**
     * Duplicate ids collapse; only toIntList keeps order, which is why favoriteOrder uses it.
     */
    private fun JSONArray.toIntSet(): Set<Int> = toIntList().toSet()
    /**
     * Blank names are dropped, and duplicates collapse in the set.
     */
    private fun JSONArray.toStringSet(): Set<String> =
        (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }.toSet()
}
