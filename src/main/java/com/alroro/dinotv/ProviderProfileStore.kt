/*
 * Keeps the list of provider profiles as one JSON array string in private shared preferences,
 * along with the active profile id and the id of the provider chosen for free use. Reads always
 * parse the whole array and writes replace it, so each change is a load, modify and write cycle.
 * Activating, removing or clearing the active profile first empties the in-memory playlist, guide,
 * diagnostics, queue and player session, then updates the session credentials. The rule for free
 * use depends on the paywall state reported by BillingManager.
 */
package com.alroro.dinotv

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ProviderProfileStore {
    private const val PREFS = "dino_tv_provider_profiles"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_ACTIVE_ID = "active_id"
    private const val KEY_FREE_PROVIDER_ID = "free_provider_id"

    /**
     * If the stored string does not parse, the result is an empty list. Missing keys read as empty
     * strings. The keys must match the ones written in write.
     */
    fun all(context: Context): List<ProviderProfile> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PROFILES, "[]")
            .orEmpty()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val json = array.getJSONObject(index)
                ProviderProfile(
                    id = json.optString("id"),
                    name = json.optString("name"),
                    type = json.optString("type"),
                    server = json.optString("server"),
                    username = json.optString("username"),
                    password = json.optString("password"),
                    m3uUrl = json.optString("m3uUrl"),
                    xmlTvUrl = json.optString("xmlTvUrl"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun activeId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE_ID, "").orEmpty()

    fun freeProviderId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FREE_PROVIDER_ID, "").orEmpty()

    fun setFreeProviderId(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FREE_PROVIDER_ID, id)
            .apply()
    }

    /**
     * This is true only when the paywall is on and the app is not effectively unlocked.
     */
    fun isRestrictedToOne(context: Context): Boolean =
        BillingManager.isPaywallEnabled(context) && !BillingManager.isEffectivelyUnlocked(context)

    /**
     * For example, if use is restricted and there are three profiles but the stored free id is
     * blank or points at a removed profile, this returns true. With one profile or fewer, there is
     * nothing to choose.
     */
    fun needsFreeProviderChoice(context: Context): Boolean {
        if (!isRestrictedToOne(context)) return false
        val providers = all(context)
        if (providers.size <= 1) return false
        val chosen = freeProviderId(context)
        return chosen.isBlank() || providers.none { it.id == chosen }
    }

    /**
     * If use is restricted and there are two or more profiles, only the profile whose id equals
     * the stored free id passes. Otherwise every id passes.
     */
    fun canUseProvider(context: Context, id: String): Boolean {
        if (!isRestrictedToOne(context)) return true
        if (all(context).size <= 1) return true
        return freeProviderId(context) == id
    }

    /**
     * A blank id gets a random UUID. The returned copy lets the caller learn that id. An existing
     * id is replaced at its current position; a new one is appended. Because all() returns an
     * empty list on bad data, saving in that state leaves only this profile.
     */
    fun addOrUpdate(context: Context, profile: ProviderProfile): ProviderProfile {
        val normalized = if (profile.id.isBlank()) {
            profile.copy(id = UUID.randomUUID().toString())
        } else {
            profile
        }
        val next = all(context).toMutableList()
        val index = next.indexOfFirst { it.id == normalized.id }
        if (index >= 0) next[index] = normalized else next += normalized
        write(context, next)
        return normalized
    }

    /**
     * The runtime state is cleared before the type is checked. An unknown type then throws, and
     * the active id is not written.
     */
    fun activate(context: Context, profile: ProviderProfile) {
        PlaylistRepository.clear()
        XmlTvRepository.resetMemory()
        EpgDiagnostics.clear(context)
        PlayerChannelQueue.clear()
        PlayerSession.release()
        when (profile.type) {
            "xtream" -> Session.saveXtream(context, profile.server, profile.username, profile.password)
            "m3u" -> Session.saveM3u(context, profile.m3uUrl, profile.xmlTvUrl)
            else -> error("Unsupported provider type")
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_ID, profile.id)
            .apply()
    }

    fun remove(context: Context, id: String) {
        // The active id is read before the list is rewritten, so runtime state and the session are
        // reset only when the removed profile was the active one. The free provider id is left
        // unchanged.
        val wasActive = activeId(context) == id
        val remaining = all(context).filterNot { it.id == id }
        write(context, remaining)
        if (wasActive) {
            PlaylistRepository.clear()
            XmlTvRepository.resetMemory()
            EpgDiagnostics.clear(context)
            PlayerChannelQueue.clear()
            PlayerSession.release()
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACTIVE_ID).apply()
            Session.clear(context)
        }
    }

    fun clearActive(context: Context) {
        PlaylistRepository.clear()
        XmlTvRepository.resetMemory()
        EpgDiagnostics.clear(context)
        PlayerChannelQueue.clear()
        PlayerSession.release()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACTIVE_ID).apply()
        Session.clear(context)
    }

    /** Auto-generated display name for a provider of the given type. */
    fun defaultName(context: Context, type: String, serverOrUrl: String, username: String = ""): String {
        val base = when (type) {
            "xtream" -> username.ifBlank { "Xtream Codes" }
            "m3u" -> "M3U Playlist"
            else -> "Provider"
        }
        val sameType = all(context).count { it.type == type }
        val number = sameType + 1
        val host = runCatching { Uri.parse(serverOrUrl).host }.getOrNull().orEmpty()
        return if (type == "xtream" && host.isNotBlank()) {
            "$base • $host"
        } else if (host.isNotBlank()) {
            "$base $number • $host"
        } else {
            "$base $number"
        }
    }

    /**
     * Returns the stored string as it is, without parsing; it is "[]" when nothing has been saved.
     */
    fun exportProfilesJson(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROFILES, "[]").orEmpty()

    /**
     * The profiles and free id are stored first, so the lookup below parses the new list.
     * Activation runs inside runCatching, so an error from it does not reach the caller. If the
     * active id matches no profile, only the stored active id is removed; the session is not
     * cleared.
     */
    fun importFromCloud(context: Context, profilesJson: String, activeId: String, freeProviderId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PROFILES, profilesJson)
            .putString(KEY_FREE_PROVIDER_ID, freeProviderId)
            .apply()
        val profile = all(context).firstOrNull { it.id == activeId }
        if (profile != null) {
            runCatching { activate(context, profile) }
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACTIVE_ID).apply()
        }
    }

    /**
     * Replaces the whole stored array. Field names here must stay in step with the keys that all()
     * reads.
     */
    private fun write(context: Context, profiles: List<ProviderProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(JSONObject().apply {
                put("id", profile.id)
                put("name", profile.name)
                put("type", profile.type)
                put("server", profile.server)
                put("username", profile.username)
                put("password", profile.password)
                put("m3uUrl", profile.m3uUrl)
                put("xmlTvUrl", profile.xmlTvUrl)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROFILES, array.toString())
            .apply()
    }
}
