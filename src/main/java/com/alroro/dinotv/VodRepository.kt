/*
 * Fetches Xtream Codes movie and TV-show categories, catalogs and series details through ApiClient
 * using the credentials stored in Session, and builds direct playback URLs from the same
 * credentials. Each fetch first passes requireXtream, which stops any other provider type. List
 * responses go through decodeList, which accepts several response shapes and skips records that
 * fail to decode. Catalog records are then mapped to VodDisplayItem and handed to VodDedup.clean
 * with the user's language preferences.
 */
package com.alroro.dinotv

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

object VodRepository {
    /**
     * One shared Gson instance decodes single records and turns index-keyed objects into JSON
     * arrays.
     */
    private val gson = Gson()

    private fun requireXtream(context: Context) {
        // error() throws IllegalStateException, so this message reaches the callers of categories,
        // catalog and seriesInfo.
        if (Session.type(context) != "xtream") {
            error("Movies and TV Shows are currently available for Xtream Codes providers.")
        }
    }

    suspend fun categories(context: Context, series: Boolean): List<VodCategory> {
        requireXtream(context)
        val api = ApiClient.api(context)
        val username = Session.username(context)
        val password = Session.password(context)
        val raw = if (series) api.getSeriesCategories(username, password) else api.getVodCategories(username, password)
        // The anonymous TypeToken subclass keeps the generic element type at runtime, which
        // decodeList reads back. Entries without an id or a name are dropped, and distinctBy keeps
        // the first entry for each repeated category_id.
        return decodeList(raw, object : TypeToken<List<VodCategory>>() {}, "categories")
            .filter { !it.category_id.isNullOrBlank() && !it.category_name.isNullOrBlank() }
            .distinctBy { it.category_id }
    }

    suspend fun catalog(context: Context, series: Boolean, categoryId: String? = null): List<VodDisplayItem> {
        requireXtream(context)
        val api = ApiClient.api(context)
        val username = Session.username(context)
        val password = Session.password(context)
        val rawCatalog = if (series) {
            val raw = api.getSeries(username, password, categoryId = categoryId)
            decodeList(raw, object : TypeToken<List<SeriesItem>>() {}, "TV shows")
                .filter { it.series_id > 0 && !it.name.isNullOrBlank() }
                .map {
                    // The subtitle joins only the non-blank parts: genre "Drama" with a blank
                    // rating gives "Drama", and with rating "7.5" it gives "Drama • 7.5".
                    VodDisplayItem(
                        id = it.series_id,
                        name = it.name.orEmpty(),
                        image = it.cover.orEmpty(),
                        categoryId = it.category_id.orEmpty(),
                        subtitle = listOf(it.genre.orEmpty(), it.rating.orEmpty()).filter(String::isNotBlank).joinToString(" • "),
                        isSeries = true,
                        releaseDate = it.releaseDate.orEmpty()
                    )
                }
        } else {
            val raw = api.getVodStreams(username, password, categoryId = categoryId)
            decodeList(raw, object : TypeToken<List<VodStream>>() {}, "movies")
                .filter { it.stream_id > 0 && !it.name.isNullOrBlank() }
                .map {
                    // A blank container extension falls back to "mp4", and an added value that is
                    // missing or not numeric becomes 0L.
                    VodDisplayItem(
                        id = it.stream_id,
                        name = it.name.orEmpty(),
                        image = it.stream_icon.orEmpty(),
                        categoryId = it.category_id.orEmpty(),
                        subtitle = listOf(it.genre.orEmpty(), it.rating.orEmpty()).filter(String::isNotBlank).joinToString(" • "),
                        isSeries = false,
                        extension = it.container_extension.orEmpty().ifBlank { "mp4" },
                        releaseDate = it.releaseDate.orEmpty(),
                        addedTimestamp = it.added.orEmpty().toLongOrNull() ?: 0L
                    )
                }
        }
        // Both branches end here, so movies and shows get the same language-prefix filtering.
        return VodDedup.clean(
            rawCatalog,
            VodLanguagePrefs.preferredPrefixes(context),
            VodLanguagePrefs.hideOthers(context)
        )
    }


    /**
     * Cases are checked in order: a null response gives an empty list, then an array-like value is
     * decoded, then a false, 0 or blank primitive gives an empty list, and then an object carrying
     * an error message throws. Anything else gives an empty list.
     */
    private fun <T> decodeList(
        raw: JsonElement?,
        type: TypeToken<List<T>>,
        label: String
    ): List<T> {
        if (raw == null || raw.isJsonNull) return emptyList()
        val source = findArrayLike(raw)
        if (source != null) {
            if (source.isJsonArray) {
                // The element type is the first type argument of List<T>. If it can't be read,
                // decoding falls through to the whole-list path below.
                val itemType = (type.type as? ParameterizedType)
                    ?.actualTypeArguments
                    ?.getOrNull(0)
                if (itemType != null) {
                    // Records that fail to decode (or decode to null) are skipped one by one
                    var skipped = 0
                    val decoded = source.asJsonArray.mapNotNull { element ->
                        runCatching { gson.fromJson<T>(element, itemType) }
                            .getOrNull()
                            .also { if (it == null) skipped++ }
                    }
                    // This throws only when every record failed. For example, with 10 records
                    // where 2 fail, 8 are returned and a warning about 2 skipped records is
                    // logged.
                    if (decoded.isEmpty() && skipped > 0) {
                        throw IllegalStateException("The provider returned unreadable $label data.")
                    }
                    if (skipped > 0) Log.w("VodRepository", "$label: skipped $skipped unreadable record(s)")
                    return decoded
                }
            }
            // Here the whole list is decoded in one call, so one bad record fails all of it, and a
            // null result becomes an empty list.
            return runCatching {
                gson.fromJson<List<T>>(
                    source,
                    type.type
                )
            }.getOrElse {
                throw IllegalStateException("The provider returned unreadable $label data.")
            }.orEmpty()
        }
        if (raw.isJsonPrimitive) {
            // toString keeps the quotes of a string primitive, so trimming them lets the string
            // "false" and the boolean false match alike.
            val value = raw.asJsonPrimitive.toString().trim(*charArrayOf('"', ' '))
            if (value.equals("false", ignoreCase = true) || value == "0" || value.isBlank()) {
                return emptyList()
            }
        }
        if (raw.isJsonObject) {
            val obj = raw.asJsonObject
            val message = providerError(obj)
            if (message != null) throw IllegalStateException(message)
            // An account-info object, with no list in it, counts as an empty result and not as an
            // error.
            if (obj.has("user_info") || obj.has("server_info")) return emptyList()
        }
        return emptyList()
    }

    /**
     * Keys are tried in the listed order, depth first, and the first one that leads to an array
     * wins. For example, {"data":{"movies":[...]}} yields the inner movies array.
     */
    private fun findArrayLike(element: JsonElement): JsonElement? {
        if (element.isJsonArray) return element
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        listOf(
            "data", "results", "items", "categories", "movies", "vod", "series", "streams"
        ).forEach { key ->
            obj.get(key)?.let { value ->
                findArrayLike(value)?.let { return it }
            }
        }
        // An object keyed by numeric indices is treated as an array, ordered by index
        val entries = obj.entrySet().toList()
        // All keys must be integers and all values objects. {"1":{..},"0":{..}} becomes [obj0,
        // obj1], and the numeric sort places "10" after "2".
        if (entries.isNotEmpty() && entries.all {
                it.key.toIntOrNull() != null && it.value.isJsonObject
            }) {
            return gson.toJsonTree(entries.sortedBy { it.key.toInt() }.map { it.value })
        }
        return null
    }

    private fun providerError(obj: JsonObject): String? {
        // The first non-blank primitive among these keys becomes the message, and a value whose
        // asString fails counts as blank.
        listOf("message", "error", "error_message", "description").forEach { key ->
            obj.get(key)?.takeIf { it.isJsonPrimitive }
                ?.let { runCatching { it.asString }.getOrDefault("") }
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?.let { return "Provider response: $it" }
        }
        return null
    }


    /**
     * The decoded API response is returned as is, without going through decodeList.
     */
    suspend fun seriesInfo(context: Context, seriesId: Int): SeriesInfoResponse {
        requireXtream(context)
        return ApiClient.api(context).getSeriesInfo(
            Session.username(context), Session.password(context), seriesId = seriesId
        )
    }

    fun movieUrl(context: Context, id: Int, extension: String): String {
        // Trailing slashes are cut so the path has no double slash. For example, id 42 with a
        // blank extension gives <server>/movie/<username>/<password>/42.mp4.
        val server = Session.server(context).trimEnd(*charArrayOf('/'))
        return "$server/movie/${Session.username(context)}/${Session.password(context)}/$id.${extension.ifBlank { "mp4" }}"
    }

    /**
     * This uses the movie URL layout under /series/, with the episode id passed as a string.
     */
    fun episodeUrl(context: Context, id: String, extension: String): String {
        val server = Session.server(context).trimEnd(*charArrayOf('/'))
        return "$server/series/${Session.username(context)}/${Session.password(context)}/$id.${extension.ifBlank { "mp4" }}"
    }
}
