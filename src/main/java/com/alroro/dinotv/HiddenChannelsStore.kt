/*
 * Stores which live channels are hidden in a private shared-preferences file. For each scope it
 * keeps two string sets: stream ids written as decimal strings, and channel names trimmed and
 * lowercased. The scope is the active provider profile id, or the session type when that id is
 * blank, so each profile has its own sets. The names are the lasting key, because reconcile
 * rebuilds the ids from the names against a current stream list.
 */
package com.alroro.dinotv

import android.content.Context

object HiddenChannelsStore {

  private const val PREFS = "dino_tv_hidden_channels"
  private const val LEGACY_KEY = "ids"

  /**
   * This flag is shared by the whole process, so the legacy set lands only in the scope that is
   * active on the first call.
   */
  @Volatile
  private var migrated = false

  /**
   * Example: an active id of " p1 " gives the keys ids_p1 and names_p1.
   */
  private fun scope(context: Context): String {
    val id = ProviderProfileStore.activeId(context).trim()
    return id.ifBlank { Session.type(context) }
  }

  private fun idsKey(context: Context) = "ids_${scope(context)}"

  private fun namesKey(context: Context) = "names_${scope(context)}"

  /**
   * Example: "  BBC One " becomes "bbc one"; every stored or compared name uses this form.
   */
  private fun normalize(name: String) = name.trim().lowercase()

  private fun prefs(context: Context) =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Adds the legacy ids to the scoped set and removes the legacy key in the same edit, so a later
   * run finds nothing to merge.
   */
  private fun migrate(context: Context) {
    if (migrated) return
    val p = prefs(context)
    val legacy = p.getStringSet(LEGACY_KEY, null)
    if (legacy == null) {
      migrated = true
      return
    }
    val key = idsKey(context)
    val existing = p.getStringSet(key, emptySet()).orEmpty().toMutableSet()
    existing.addAll(legacy)
    p.edit().putStringSet(key, existing).remove(LEGACY_KEY).apply()
    migrated = true
  }

  fun ids(context: Context): Set<Int> {
    migrate(context)
    // Entries that do not parse as Int are skipped.
    val set = prefs(context).getStringSet(idsKey(context), emptySet()).orEmpty()
    return set.mapNotNull { it.toIntOrNull() }.toSet()
  }

  fun hiddenNames(context: Context): Set<String> =
      prefs(context).getStringSet(namesKey(context), emptySet()).orEmpty()
          .filter { it.isNotBlank() }
          .toSet()

  fun isHidden(context: Context, streamId: Int): Boolean = streamId in ids(context)

  /**
   * Writes both sets in one edit. A blank name leaves the name set as it was, while the id still
   * changes.
   */
  fun setHidden(context: Context, streamId: Int, channelName: String, hidden: Boolean) {
    migrate(context)
    val key = normalize(channelName)
    val names = hiddenNames(context).toMutableSet()
    val ids = ids(context).toMutableSet()
    if (hidden) {
      if (key.isNotBlank()) names.add(key)
      ids.add(streamId)
    } else {
      if (key.isNotBlank()) names.remove(key)
      ids.remove(streamId)
    }
    prefs(context).edit()
        .putStringSet(namesKey(context), names)
        .putStringSet(idsKey(context), ids.map { it.toString() }.toSet())
        .apply()
  }

  /**
   * Overwrites both sets for this scope, so an empty list unhides every channel.
   */
  fun replaceAll(context: Context, hiddenStreams: List<LiveStream>) {
    migrate(context)
    val names = hiddenStreams.map { normalize(it.name) }.filter { it.isNotBlank() }.toSet()
    val ids = hiddenStreams.map { it.stream_id.toString() }.toSet()
    prefs(context).edit()
        .putStringSet(namesKey(context), names)
        .putStringSet(idsKey(context), ids)
        .apply()
  }

  fun reconcile(context: Context, streams: List<LiveStream>) {
    migrate(context)
    val p = prefs(context)
    // With no names key yet, the names are taken from the listed streams whose ids are stored as
    // hidden.
    val hiddenNames:
        Set<String> =
        if (!p.contains(namesKey(context))) {
          val hiddenIds = ids(context)
          streams
              .filter { it.stream_id in hiddenIds }
              .map { normalize(it.name) }
              .filter { it.isNotBlank() }
              .toSet()
        } else {
          hiddenNames(context)
        }
    // Ids are rebuilt from the names, so a channel whose id changed stays hidden by name. Example:
    // the name "news" with streams (7, "News") and (9, "news ") gives {"7", "9"}.
    val ids =
        streams
            .filter { normalize(it.name) in hiddenNames }
            .map { it.stream_id.toString() }
            .toSet()
    p.edit()
        .putStringSet(namesKey(context), hiddenNames)
        .putStringSet(idsKey(context), ids)
        .apply()
  }

  /** Restaurar desde backup por nombres; los stream_id guardados se vacían. */
  fun restoreNames(context: Context, names: Set<String>) {
    migrate(context)
    prefs(context).edit()
        .putStringSet(namesKey(context), names.map { normalize(it) }.filter { it.isNotBlank() }.toSet())
        .putStringSet(idsKey(context), emptySet())
        .apply()
  }
}
