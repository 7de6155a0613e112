// Stand-in for a Jellyfin/Emby media server on this machine (127.0.0.1), for the tests and `stubs/serve jellyfin`.
package com.alroro.dinotv.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a Jellyfin/Emby server (a "jellyfin" or "emby" media server profile), serving the
 * library of stubs/data/jellyfin.json with each user's watched state: Users/AuthenticateByName,
 * Views, Genres, Items (filters, sort, paging), Latest, Resume, item details, Shows/{id}/Episodes,
 * LocalTrailers, PlayedItems, UserData, PlaybackInfo, Sessions/Playing reports ([reports]), images
 * and the /Videos stream URLs. Every call but sign-in and images needs the token sign-in gave.
 * In code: `JellyfinStubServer().start(port)` / `stop()`; alone: `JellyfinStubServer.main(arrayOf("8096"))`.
 */
class JellyfinStubServer(private val data: JsonObject = loadStubData("jellyfin.json")) : StubServer() {
    private val server = data.getAsJsonObject("server")
    private val users = data.objects("users")
    private val items = data.objects("items").associateBy { it.str("Id") }
    private val tokens = HashMap<String, JsonObject>()
    /**
     * Watched state lives only in memory and is rebuilt from the data file on each start, so marks
     * and positions set through the API are gone after a restart, unlike Jellyfin, which keeps
     * user data in its database.
     */
    private val state = HashMap<String, JsonObject>()

    /** Playback reports received, in order: "Playing", "Progress" or "Stopped" with the body sent. */
    val reports = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    init {
        users.forEach { u ->
            u.strings("played").forEach { leaf(u.str("Id"), it).apply { addProperty("Played", true); addProperty("PlayCount", 1) } }
            u.getAsJsonObject("position").entrySet().forEach { (id, ticks) -> leaf(u.str("Id"), id).add("PlaybackPositionTicks", ticks) }
        }
    }

    override fun handle(call: Call) {
        val seg = call.segments.let { if (it.firstOrNull().equals("emby", true)) it.drop(1) else it }
        val low = seg.map { it.lowercase() }
        if (low == listOf("users", "authenticatebyname") && call.method == "POST") return authenticate(call)
        if (low.size >= 4 && low[0] == "items" && low[2] == "images") return image(call, seg[1], low[3])
        val user = tokens[token(call)] ?: return call.text(401, "Unauthorized")
        val uid = user.str("Id")
        if (low.firstOrNull() == "users" && seg.getOrNull(1) != uid) return call.text(403, "Forbidden")
        if (low.firstOrNull() == "sessions" && low.getOrNull(1) == "playing") return report(call, uid, low.getOrNull(2))
        val item = items[seg.getOrNull(if (low.firstOrNull() == "users") 3 else 1)]
        when {
            low.size == 3 && low[0] == "users" && low[2] == "views" -> call.json(200, page(call, views().map { dto(it, uid) }))
            low == listOf("genres") -> genres(call)
            low.size == 3 && low[0] == "users" && low[2] == "items" -> query(call, uid)
            low.size == 4 && low[2] == "items" && low[3] == "latest" -> latest(call, uid)
            low.size == 4 && low[2] == "items" && low[3] == "resume" -> call.json(200, page(call, library().filter {
                val s = leaf(uid, it.str("Id")); s["PlaybackPositionTicks"].asLong > 0 && !s["Played"].asBoolean
            }.sortedByDescending { leaf(uid, it.str("Id")).str("LastPlayedDate") }.map { dto(it, uid) }))
            item == null -> call.text(404, "Item not found")
            low.size == 4 && low[2] == "items" -> call.json(200, dto(item, uid))
            low.size == 5 && low[4] == "localtrailers" -> call.json(200, item.strings("trailers").mapNotNull { items[it] }.map { dto(it, uid) })
            low.size == 5 && low[4] == "userdata" && call.method == "POST" -> updateUserData(call, uid, item)
            low.size == 4 && low[2] == "playeditems" -> markPlayed(call, uid, item)
            low.size == 3 && low[0] == "shows" && low[2] == "episodes" -> episodes(call, uid, item)
            low.size == 3 && low[0] == "items" && low[2] == "playbackinfo" -> playbackInfo(call, item)
            low[0] == "videos" || low[0] == "audio" -> stream(call, item, low.getOrNull(2).orEmpty())
            else -> call.text(404, "Not found")
        }
    }

    private fun token(call: Call): String? = call.header("X-Emby-Token") ?: call.header("X-MediaBrowser-Token")
        ?: listOfNotNull(call.header("Authorization"), call.header("X-Emby-Authorization"))
            .firstNotNullOfOrNull { Regex("Token=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        ?: call.q("api_key") ?: call.q("ApiKey")

    private fun Call.q(name: String) = query.entries.firstOrNull { it.key.equals(name, true) }?.value?.takeIf { it.isNotEmpty() }

    private fun authenticate(call: Call) {
        val body = call.jsonBody()
        fun field(vararg names: String) = names.firstNotNullOfOrNull { n -> body.entrySet().firstOrNull { it.key.equals(n, true) && !it.value.isJsonNull }?.value?.asString }
        val user = users.firstOrNull { it.str("Name").equals(field("Username"), true) && it.str("password") == field("Pw", "Password").orEmpty() }
            ?: return call.text(401, "Error processing request.")
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        val device = Regex("DeviceId=\"([^\"]*)\"").find(call.header("Authorization") ?: call.header("X-Emby-Authorization").orEmpty())?.groupValues?.get(1)
        val userDto = mapOf("Name" to user.str("Name"), "ServerId" to server.str("Id"), "Id" to user.str("Id"),
            "HasPassword" to user.str("password").isNotEmpty(), "HasConfiguredPassword" to user.str("password").isNotEmpty())
        call.json(200, mapOf("User" to userDto, "AccessToken" to token, "ServerId" to server.str("Id"),
            "SessionInfo" to mapOf("Id" to token.take(16), "UserId" to user.str("Id"), "UserName" to user.str("Name"), "DeviceId" to device)))
    }

    private fun isFolder(item: JsonObject) = item.str("Type") in FOLDERS
    /**
     * Every user sees every library view here, unlike Jellyfin, which leaves out the libraries a
     * user has no access to.
     */
    private fun views() = items.values.filter { it.str("Type") in setOf("CollectionFolder", "UserView") }
    private fun library() = items.values.filter { it.has("parent") }
    private fun children(id: String) = items.values.filter { it.str("parent") == id }
    private fun descendants(id: String): List<JsonObject> = children(id).flatMap { listOf(it) + descendants(it.str("Id")) }
    private fun leaves(item: JsonObject) = if (isFolder(item)) descendants(item.str("Id")).filterNot(::isFolder) else listOf(item)
    private fun tag(kind: String, item: JsonObject) = Integer.toHexString("$kind/${item.str("Id")}".hashCode())
    private fun genreId(name: String) = UUID.nameUUIDFromBytes(name.lowercase().toByteArray()).toString().replace("-", "")

    private fun leaf(uid: String, id: String) = state.getOrPut("$uid/$id") {
        JsonObject().apply { addProperty("PlaybackPositionTicks", 0L); addProperty("PlayCount", 0); addProperty("IsFavorite", false); addProperty("Played", false) }
    }

    private fun userData(uid: String, item: JsonObject): JsonObject {
        if (!isFolder(item)) return leaf(uid, item.str("Id")).copy().apply {
            val runtime = item["RunTimeTicks"]?.asLong ?: 0
            if (runtime > 0 && this["PlaybackPositionTicks"].asLong > 0) addProperty("PlayedPercentage", this["PlaybackPositionTicks"].asLong * 100.0 / runtime)
            addProperty("Key", item.str("Id"))
        }
        val leaves = leaves(item)
        val unplayed = leaves.count { !leaf(uid, it.str("Id"))["Played"].asBoolean }
        return JsonObject().apply {
            addProperty("PlaybackPositionTicks", 0L); addProperty("PlayCount", 0); addProperty("IsFavorite", false)
            addProperty("Played", leaves.isNotEmpty() && unplayed == 0); addProperty("UnplayedItemCount", unplayed); addProperty("Key", item.str("Id"))
        }
    }

    /** The item as the server sends it: its upper-case data fields plus what follows from the library and the user's state. */
    private fun dto(item: JsonObject, uid: String): JsonObject {
        val id = item.str("Id")
        val out = JsonObject()
        item.entrySet().filter { it.key[0].isUpperCase() }.forEach { out.add(it.key, it.value) }
        val up = generateSequence(items[item.str("parent")]) { items[it.str("parent")] }.toList()
        fun above(type: String) = up.firstOrNull { it.str("Type") == type }
        out.addProperty("ServerId", server.str("Id"))
        if (item.has("parent")) out.addProperty("ParentId", item.str("parent"))
        out.addProperty("IsFolder", isFolder(item))
        if (isFolder(item)) out.addProperty("ChildCount", children(id).size)
        out.addProperty("MediaType", if (isFolder(item)) "Unknown" else if (item.str("Type") == "Audio") "Audio" else "Video")
        above("Series")?.let {
            out.addProperty("SeriesId", it.str("Id")); out.addProperty("SeriesName", it.str("Name"))
            if (!it.has("noImage")) out.addProperty("SeriesPrimaryImageTag", tag("Primary", it))
        }
        above("Season")?.let { out.addProperty("SeasonId", it.str("Id")); out.addProperty("SeasonName", it.str("Name")); out.add("ParentIndexNumber", it["IndexNumber"]) }
        above("MusicAlbum")?.let { out.addProperty("Album", it.str("Name")); out.addProperty("AlbumId", it.str("Id")) }
        above("MusicArtist")?.let { out.addProperty("AlbumArtist", it.str("Name")); out.add("Artists", JsonArray().apply { add(it.str("Name")) }) }
        out.add("ImageTags", JsonObject().apply { if (!item.has("noImage")) addProperty("Primary", tag("Primary", item)) })
        out.add("BackdropImageTags", JsonArray().apply { if (item.str("Type") in BACKDROPS) add(tag("Backdrop", item)) })
        out.addProperty("LocalTrailerCount", item.strings("trailers").size)
        out.add("UserData", userData(uid, item))
        return out
    }

    private fun page(call: Call, all: List<JsonObject>): Map<String, Any> {
        val start = call.q("StartIndex")?.toIntOrNull() ?: 0
        return mapOf("Items" to all.drop(start).take(call.q("Limit")?.toIntOrNull() ?: Int.MAX_VALUE), "TotalRecordCount" to all.size, "StartIndex" to start)
    }

    /** Sorts sent items by Jellyfin's SortBy/SortOrder lists; items without a value go last. */
    private fun sorted(list: List<JsonObject>, by: String?, order: String?): List<JsonObject> {
        val keys = by?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty().ifEmpty { listOf("SortName") }
        val orders = order?.split(',').orEmpty()
        fun value(d: JsonObject, key: String): Any? = when (key) {
            "SortName", "Name" -> d.str("Name").lowercase().replace(Regex("^(the|a|an) "), "")
            else -> d[key]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { if (it.isNumber) it.asDouble else it.asString }
        }
        return list.sortedWith { a, b ->
            keys.withIndex().firstNotNullOfOrNull { (i, key) ->
                val (x, y) = value(a, key) to value(b, key)
                val c = when {
                    x == null || y == null -> (if (x == null) 1 else 0) - (if (y == null) 1 else 0)
                    x is Double && y is Double -> x.compareTo(y)
                    else -> x.toString().compareTo(y.toString())
                }
                val desc = orders.getOrElse(i) { orders.lastOrNull().orEmpty() }.trim() == "Descending"
                (if (desc && x != null && y != null) -c else c).takeIf { it != 0 }
            } ?: 0
        }
    }

    private fun query(call: Call, uid: String) {
        val parent = call.q("ParentId")
        val recursive = call.q("Recursive").toBoolean()
        var list = when {
            parent == null -> if (recursive) library() else views()
            items[parent] == null -> return call.text(404, "Item not found")
            else -> if (recursive) descendants(parent) else children(parent)
        }
        call.q("IncludeItemTypes")?.split(',')?.let { types -> list = list.filter { it.str("Type") in types } }
        call.q("Genres")?.split('|')?.let { wanted -> list = list.filter { g -> g.strings("Genres").any { n -> wanted.any { it.equals(n, true) || it == genreId(n) } } } }
        call.q("SearchTerm")?.let { term -> list = list.filter { it.str("Name").contains(term, true) } }
        call.json(200, page(call, sorted(list.map { dto(it, uid) }, call.q("SortBy"), call.q("SortOrder"))))
    }

    private fun genres(call: Call) {
        val pool = call.q("ParentId")?.let { descendants(it) } ?: library()
        val names = pool.flatMap { it.strings("Genres") }.distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
        call.json(200, page(call, names.map { JsonObject().apply {
            addProperty("Name", it); addProperty("Id", genreId(it)); addProperty("Type", "Genre"); addProperty("ServerId", server.str("Id"))
        } }))
    }

    private fun latest(call: Call, uid: String) {
        val pool = call.q("ParentId")?.let { descendants(it) } ?: library()
        val latest = pool.filter { it.str("Type") in setOf("Movie", "Series", "MusicAlbum", "Video") }
            .sortedByDescending { (descendants(it.str("Id")) + it).maxOf { d -> d.str("DateCreated") } }
        call.json(200, latest.take(call.q("Limit")?.toIntOrNull() ?: 20).map { dto(it, uid) })
    }

    private fun episodes(call: Call, uid: String, series: JsonObject) {
        val season = call.q("SeasonId")
        val eps = descendants(series.str("Id")).filter { it.str("Type") == "Episode" && (season == null || it.str("parent") == season) }
        call.json(200, page(call, sorted(eps.map { dto(it, uid) }, "ParentIndexNumber,IndexNumber", null)))
    }

    private fun markPlayed(call: Call, uid: String, item: JsonObject) {
        val played = when (call.method) { "POST" -> true; "DELETE" -> false; else -> return call.text(405, "Method not allowed") }
        leaves(item).forEach {
            leaf(uid, it.str("Id")).apply {
                addProperty("Played", played); addProperty("PlaybackPositionTicks", 0L)
                if (played) { addProperty("PlayCount", this["PlayCount"].asInt + 1); addProperty("LastPlayedDate", Instant.now().toString()) }
            }
        }
        call.json(200, userData(uid, item))
    }

    private fun updateUserData(call: Call, uid: String, item: JsonObject) {
        val body = call.jsonBody()
        leaves(item).forEach { leaf -> listOf("PlaybackPositionTicks", "Played", "PlayCount", "IsFavorite").forEach { k -> body[k]?.let { leaf(uid, leaf.str("Id")).add(k, it) } } }
        call.json(200, userData(uid, item))
    }

    private fun playbackInfo(call: Call, item: JsonObject) {
        if (call.method != "POST" && call.method != "GET") return call.text(405, "Method not allowed")
        val id = item.str("Id")
        val container = item.str("container")
        val profiles = call.jsonBody().getAsJsonObject("DeviceProfile")?.getAsJsonArray("DirectPlayProfiles")?.map { it.asJsonObject }.orEmpty()
        // Direct play is decided by container alone, and is allowed whenever no profiles are sent;
        // Jellyfin also weighs the codecs and other limits in the device profile.
        val direct = profiles.isEmpty() || profiles.any { p -> p.str("Container").split(',').any { it.trim().equals(container, true) } }
        val session = UUID.randomUUID().toString().replace("-", "")
        val transcode = "/videos/$id/master.m3u8?DeviceId=stub&MediaSourceId=$id&PlaySessionId=$session&api_key=${token(call)}&VideoCodec=h264&AudioCodec=aac&TranscodingMaxAudioChannels=2"
        val source = mapOf(
            "Id" to id, "Protocol" to "File", "Container" to container, "Name" to item.str("Name"), "RunTimeTicks" to item["RunTimeTicks"],
            "SupportsDirectPlay" to direct, "SupportsDirectStream" to direct, "SupportsTranscoding" to true,
            "MediaStreams" to (item["MediaStreams"] ?: JsonArray()), "TranscodingUrl" to transcode.takeIf { !direct },
            "TranscodingSubProtocol" to "hls", "TranscodingContainer" to "ts"
        )
        call.json(200, mapOf("MediaSources" to listOf(source), "PlaySessionId" to session))
    }

    /** Sessions/Playing[/Progress|/Stopped]: recorded in [reports]; moves the user's resume point; 90% watched counts as played. */
    private fun report(call: Call, uid: String, kind: String?) {
        // Only Playing, Progress and Stopped are known here, so Sessions/Playing/Ping gets a 404,
        // unlike Jellyfin, which answers it with 204.
        val name = mapOf(null to "Playing", "progress" to "Progress", "stopped" to "Stopped")[kind] ?: return call.text(404, "Not found")
        val body = call.jsonBody()
        reports += name to body
        items[body.str("ItemId")]?.let { item ->
            val s = leaf(uid, item.str("Id"))
            val pos = body["PositionTicks"]?.asLong ?: 0
            val runtime = item["RunTimeTicks"]?.asLong ?: 0
            // Any reported position is kept as the resume point, even a few seconds in; Jellyfin
            // by default discards positions below 5% of the runtime.
            s.addProperty("PlaybackPositionTicks", pos); s.addProperty("LastPlayedDate", Instant.now().toString())
            if (name == "Stopped" && runtime > 0 && pos >= runtime * 9 / 10) {
                s.addProperty("Played", true); s.addProperty("PlayCount", s["PlayCount"].asInt + 1); s.addProperty("PlaybackPositionTicks", 0L)
            }
        }
        call.send(204, "text/plain", ByteArray(0))
    }

    private fun image(call: Call, id: String, kind: String) {
        val item = items[id] ?: return call.text(404, "Item not found")
        val ok = if (kind == "backdrop") item.str("Type") in BACKDROPS else kind == "primary" && !item.has("noImage")
        if (!ok) return call.text(404, "Image not found")
        val (w, h) = if (kind == "backdrop") 320 to 180 else 120 to 180
        val height = call.q("maxHeight")?.toIntOrNull()?.coerceAtMost(h) ?: h
        call.send(200, "image/png", stubPng("$kind/$id", height * w / h, height))
    }

    private fun stream(call: Call, item: JsonObject, file: String) {
        if (isFolder(item)) return call.text(404, "Not a playable item")
        if (file == "master.m3u8") return call.text(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
            "#EXTINF:10.0,\n/videos/${item.str("Id")}/stream.ts?static=true&api_key=${token(call)}\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
        if (!file.startsWith("stream")) return call.text(404, "Not found")
        val type = mapOf("mp4" to "video/mp4", "mkv" to "video/x-matroska", "mp3" to "audio/mpeg").getOrDefault(item.str("container"), "video/mp2t")
        // The content type comes from the item's container field and the body from stubTs(), which
        // is not given the item, so it is not the item's own media as Jellyfin would serve it.
        call.send(200, if (file.endsWith(".ts")) "video/mp2t" else type, stubTs())
    }

    companion object {
        private val FOLDERS = setOf("CollectionFolder", "UserView", "Folder", "Series", "Season", "BoxSet", "MusicArtist", "MusicAlbum")
        private val BACKDROPS = setOf("Movie", "Series", "MusicArtist")

        @JvmStatic
        fun main(args: Array<String>) = JellyfinStubServer().runMain(args, 8096, "Jellyfin/Emby stand-in (users dino / roar123, guest / no password)")
    }
}
