/*
 * Keeps media-server profiles as one JSON array string in a private SharedPreferences file, with
 * the default server's id stored under a separate key. Every read parses the whole array again,
 * and every change writes the whole list back, so addOrUpdate and remove read all profiles, change
 * the list and pass it to write. Export returns the stored string unchanged, and import replaces
 * it without checking it, so a malformed import makes all() return an empty list. Removing the
 * profile that is the default also clears the default id.
 */
package com.alroro.dinotv

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MediaServerProfileStore {
    private const val PREFS = "dino_tv_media_server_profiles"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_DEFAULT_SERVER_ID = "default_server_id"

    fun all(context: Context): List<MediaServerProfile> {
        // A missing key falls back to "[]", and the Elvis operator also covers a null from
        // getString.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROFILES, "[]") ?: "[]"
        // Any parse failure, even in one entry, empties the whole result instead of returning the
        // entries read so far.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // Blank connection entries are dropped, and a missing array gives an empty list.
                val connectionsArray = item.optJSONArray("connections")
                val connections = if (connectionsArray != null) {
                    (0 until connectionsArray.length()).mapNotNull { idx ->
                        connectionsArray.optString(idx).takeIf { it.isNotBlank() }
                    }
                } else {
                    emptyList()
                }
                // Fields missing from the JSON become empty strings through optString.
                MediaServerProfile(
                    id = item.optString("id"),
                    type = item.optString("type"),
                    name = item.optString("name"),
                    serverUrl = item.optString("serverUrl"),
                    username = item.optString("username"),
                    accessToken = item.optString("accessToken"),
                    userId = item.optString("userId"),
                    connections = connections
                )
            }
        }.getOrDefault(emptyList())
    }

    fun addOrUpdate(context: Context, profile: MediaServerProfile): MediaServerProfile {
        val profiles = all(context).toMutableList()
        // A blank id marks a new profile, which gets a random UUID and so is always appended.
        val hydrated = if (profile.id.isBlank()) profile.copy(id = UUID.randomUUID().toString()) else profile
        val index = profiles.indexOfFirst { it.id == hydrated.id }
        // A match by id is replaced in place and keeps its position, and anything else goes to the
        // end.
        if (index >= 0) profiles[index] = hydrated else profiles.add(hydrated)
        write(context, profiles)
        // Returns the profile with its id so the caller learns any id generated here.
        return hydrated
    }

    fun remove(context: Context, id: String) {
        val updated = all(context).filterNot { it.id == id }
        write(context, updated)
        // Stops the default id from pointing at a deleted profile.
        if (defaultServerId(context) == id) {
            setDefaultServer(context, null)
        }
    }

    fun defaultServerId(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DEFAULT_SERVER_ID, null)
            ?.takeIf { it.isNotBlank() }
    }

    fun setDefaultServer(context: Context, id: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // Null or blank removes the key, which matches defaultServerId treating a blank
                // value as absent.
                if (id.isNullOrBlank()) remove(KEY_DEFAULT_SERVER_ID) else putString(KEY_DEFAULT_SERVER_ID, id)
            }
            .apply()
    }

    fun exportProfilesJson(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROFILES, "[]") ?: "[]"
    }

    /**
     * The string is stored as given, and the next all() call is the first to parse it.
     */
    fun importFromCloud(context: Context, profilesJson: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROFILES, profilesJson)
            .apply()
    }

    fun defaultName(type: String, host: String): String {
        // For type "emby" and host "nas" this gives "Emby • nas", and a blank host gives just
        // "Emby".
        val hostSuffix = host.takeIf { it.isNotBlank() }?.let { " • $it" }.orEmpty()
        return when (type) {
            MediaServerType.JELLYFIN -> "Jellyfin$hostSuffix"
            MediaServerType.EMBY -> "Emby$hostSuffix"
            else -> "Plex$hostSuffix"
        }
    }

    /**
     * These keys must match the ones all() reads, and apply() commits the write asynchronously.
     */
    private fun write(context: Context, profiles: List<MediaServerProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject().apply {
                    put("id", profile.id)
                    put("type", profile.type)
                    put("name", profile.name)
                    put("serverUrl", profile.serverUrl)
                    put("username", profile.username)
                    put("accessToken", profile.accessToken)
                    put("userId", profile.userId)
                    val conArray = JSONArray()
                    profile.connections.forEach { url -> conArray.put(url) }
                    put("connections", conArray)
                }
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PROFILES, array.toString()).apply()
    }
}
