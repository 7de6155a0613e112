/*
 * Stores hidden live categories per scope in a private shared-preferences file, as a set of
 * category ids and a set of trimmed, lowercased category names. The scope is the active provider
 * profile id, or the session type when that id is blank. Category ids are strings, and blank ids
 * or names are left out when the sets are read or written. reconcile rebuilds the ids from the
 * names against a category list, and restoreNames stores names only.
 */
package com.alroro.dinotv

import android.content.Context

object HiddenGroupsStore {
  private const val PREFS = "dino_tv_hidden_groups"
  private const val LEGACY_KEY = "ids"

  /**
   * This flag is shared by the whole process; after the first call, migrate does nothing for any
   * scope.
   */
  @Volatile
  private var migrated = false

  private fun scope(context: Context): String {
    val id = ProviderProfileStore.activeId(context).trim()
    return id.ifBlank { Session.type(context) }
  }

  private fun idsKey(context: Context) = "ids_${scope(context)}"

  private fun namesKey(context: Context) = "names_${scope(context)}"

  private fun normalize(name: String) = name.trim().lowercase()

  private fun prefs(context: Context) =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Merges the unscoped legacy set into the current scope, drops blank ids, and removes the legacy
   * key in the same edit.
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
    p.edit().putStringSet(key, existing.filter { it.isNotBlank() }.toSet()).remove(LEGACY_KEY).apply()
    migrated = true
  }

  fun ids(context: Context): Set<String> {
    migrate(context)
    return prefs(context).getStringSet(idsKey(context), emptySet()).orEmpty().filter { it.isNotBlank() }
        .toSet()
  }

  fun hiddenNames(context: Context): Set<String> =
      prefs(context).getStringSet(namesKey(context), emptySet()).orEmpty()
          .filter { it.isNotBlank() }
          .toSet()

  /**
   * A null or blank id is never hidden, and preferences are not read for it.
   */
  fun isHidden(context: Context, categoryId: String?): Boolean =
      !categoryId.isNullOrBlank() && categoryId in ids(context)

  /**
   * A blank id or name is ignored for its own set, so a call can update just one of the two.
   */
  fun setHidden(context: Context, categoryId: String, categoryName: String, hidden: Boolean) {
    migrate(context)
    val key = normalize(categoryName)
    val names = hiddenNames(context).toMutableSet()
    val ids = ids(context).toMutableSet()
    if (hidden) {
      if (key.isNotBlank()) names.add(key)
      if (categoryId.isNotBlank()) ids.add(categoryId)
    } else {
      if (key.isNotBlank()) names.remove(key)
      if (categoryId.isNotBlank()) ids.remove(categoryId)
    }
    prefs(context).edit()
        .putStringSet(namesKey(context), names)
        .putStringSet(idsKey(context), ids)
        .apply()
  }

  /**
   * Replaces both sets, so an empty list unhides every category in this scope.
   */
  fun replaceAll(context: Context, hiddenCategories: List<LiveCategory>) {
    migrate(context)
    val names =
        hiddenCategories
            .map { normalize(it.category_name) }
            .filter { it.isNotBlank() }
            .toSet()
    val ids =
        hiddenCategories
            .map { it.category_id }
            .filter { it.isNotBlank() }
            .toSet()
    prefs(context).edit()
        .putStringSet(namesKey(context), names)
        .putStringSet(idsKey(context), ids)
        .apply()
  }

  /** Deriva los nombres desde los ids si aún no existen y recalcula los ids a partir de los nombres. */
  fun reconcile(context: Context, categories: List<LiveCategory>) {
    migrate(context)
    val p = prefs(context)
    // Example: stored ids {"3"} and the category (3, " Sports") give the names {"sports"}. Stored
    // ids that are not in the list add no name.
    val hiddenNames:
        Set<String> =
        if (!p.contains(namesKey(context))) {
          val hiddenIds = ids(context)
          categories
              .filter { it.category_id in hiddenIds }
              .map { normalize(it.category_name) }
              .filter { it.isNotBlank() }
              .toSet()
        } else {
          hiddenNames(context)
        }
    // Categories with blank ids are skipped. Any category whose name is hidden is hidden too, even
    // under a new id.
    val ids =
        categories
            .filter { it.category_id.isNotBlank() && normalize(it.category_name) in hiddenNames }
            .map { it.category_id }
            .toSet()
    p.edit()
        .putStringSet(namesKey(context), hiddenNames)
        .putStringSet(idsKey(context), ids)
        .apply()
  }

  /**
   * Stores only normalized names and empties the id set. The ids come back when reconcile runs
   * against a category list.
   */
  fun restoreNames(context: Context, names: Set<String>) {
    migrate(context)
    prefs(context).edit()
        .putStringSet(namesKey(context), names.map { normalize(it) }.filter { it.isNotBlank() }.toSet())
        .putStringSet(idsKey(context), emptySet())
        .apply()
  }
}
